// Stand-in for the host platform's ComboItem.
package kd.bos.form.field;

public class ComboItem {
}
