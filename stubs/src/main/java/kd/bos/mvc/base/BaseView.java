// Stand-in for the host platform's BaseView.
package kd.bos.mvc.base;

public class BaseView {
}
