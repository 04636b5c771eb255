// Stand-in for the host platform's SimplePropertyAttribute.
package kd.bos.dataentity.entity;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface SimplePropertyAttribute {
}
