// Stand-in for the host platform's DataEntityTypeAttribute.
package kd.bos.dataentity.entity;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface DataEntityTypeAttribute {
}
