// Stand-in for the host platform's DateRangeEdit.
package kd.bos.form.field;

public class DateRangeEdit {
}
