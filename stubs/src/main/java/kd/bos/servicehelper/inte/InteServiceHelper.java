// Stand-in for the host platform's InteServiceHelper.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
}
