// Stand-in for the host platform's IConfirmCallBack.
package kd.bos.form;

public interface IConfirmCallBack {
}
