// Stand-in for the host platform's Label.
package kd.bos.form.control;

public class Label {
}
