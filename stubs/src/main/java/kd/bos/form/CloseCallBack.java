// Stand-in for the host platform's CloseCallBack.
package kd.bos.form;

public class CloseCallBack {
}
