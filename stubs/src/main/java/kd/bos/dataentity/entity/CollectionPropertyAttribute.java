// Stand-in for the host platform's CollectionPropertyAttribute.
package kd.bos.dataentity.entity;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionPropertyAttribute {
}
