// Stand-in for the host platform: names the basedata entities a basedata-control extension serves.
package kd.bos.bd.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BaseDataCtrlBusinessSPIParam {
    String[] entityIds();
}
