// Stand-in for the host platform's Control.
package kd.bos.form.control;

public class Control {
}
