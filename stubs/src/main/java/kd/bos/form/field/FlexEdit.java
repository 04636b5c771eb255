// Stand-in for the host platform's FlexEdit.
package kd.bos.form.field;

public class FlexEdit {
}
