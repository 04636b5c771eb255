// Stand-in for the host platform's ConfirmCallBackListener.
package kd.bos.form;

public class ConfirmCallBackListener {
}
