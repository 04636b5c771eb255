/*
 * A type annotation kept at runtime and inherited by subclasses, so reflection on an annotated
 * class or its subclass can read the entity type name.
 */
package kd.fi.bd.model.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体映射<br>
 *
 */
@Documented
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityMapping {

    /**
     * Required: it has no default value.
     */
    String typeName();
}
