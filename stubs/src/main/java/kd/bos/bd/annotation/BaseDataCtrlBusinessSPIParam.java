// Stand-in for the host platform's BaseDataCtrlBusinessSPIParam.
package kd.bos.bd.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface BaseDataCtrlBusinessSPIParam {
}
