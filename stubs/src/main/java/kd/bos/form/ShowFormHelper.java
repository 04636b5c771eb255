// Stand-in for the host platform's ShowFormHelper.
package kd.bos.form;

public class ShowFormHelper {
}
