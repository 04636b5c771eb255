// Stand-in for the host platform's SdkDeprecated.
package kd.sdk.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
