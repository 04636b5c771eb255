// Stand-in for the host platform's JobFormInfo.
package kd.bos.schedule.form;

public class JobFormInfo {
}
