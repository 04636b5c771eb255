// Stand-in for the host platform: marks a bean property mapped to a table column.
package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SimplePropertyAttribute {

    String name() default "";

    String alias() default "";

    int dbType() default 0;

    boolean isPrimaryKey() default false;
}
