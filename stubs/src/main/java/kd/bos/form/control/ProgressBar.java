// Stand-in for the host platform's ProgressBar.
package kd.bos.form.control;

public class ProgressBar {
}
