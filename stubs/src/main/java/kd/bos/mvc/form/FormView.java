// Stand-in for the host platform's FormView.
package kd.bos.mvc.form;

public class FormView {
}
