// Stand-in for the host platform's FieldEdit.
package kd.bos.form.field;

public class FieldEdit {
}
