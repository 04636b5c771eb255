// Stand-in for the host platform: marks a bean class mapped to a table.
package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DataEntityTypeAttribute {

    String tableName() default "";

    String dbRouteKey() default "";
}
