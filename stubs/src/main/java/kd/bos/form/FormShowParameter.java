// Stand-in for the host platform's FormShowParameter.
package kd.bos.form;

public class FormShowParameter {
}
