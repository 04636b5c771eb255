// Stand-in for the host platform's IFormView.
package kd.bos.form;

public class IFormView {
}
