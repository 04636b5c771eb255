// Stand-in for the host platform: marks a bean property holding rows of another bean class.
package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionPropertyAttribute {

    Class<?> collectionItemPropertyType() default Object.class;
}
