// Stand-in for the host platform's FormConfig.
package kd.bos.form;

public class FormConfig {
}
