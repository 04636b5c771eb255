/*
 * Runtime-visible annotation for test types and methods, inherited by subclasses, that records an
 * author and a project, plus a qotType defaulting to GOOD.
 */
package kd.fi.bd.unittest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Inherited
public @interface GLTest {
    Author author();
    Project project();
    QOTType qotType() default QOTType.GOOD;
}
