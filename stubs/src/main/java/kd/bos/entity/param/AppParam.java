// Stand-in for the host platform's AppParam.
package kd.bos.entity.param;

public class AppParam {
}
