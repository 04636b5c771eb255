// Stand-in for the host platform's BasedataEdit.
package kd.bos.form.field;

public class BasedataEdit {
}
