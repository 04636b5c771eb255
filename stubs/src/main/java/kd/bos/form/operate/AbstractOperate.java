// Stand-in for the host platform's AbstractOperate.
package kd.bos.form.operate;

public class AbstractOperate {
}
