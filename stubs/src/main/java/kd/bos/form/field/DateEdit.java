// Stand-in for the host platform: the edit control of a date field (its earliest date is display-only; not kept).
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    public DateEdit() {
    }

    public DateEdit(String key) {
        super(key);
    }

    public void setMinDate(Date minDate) {
    }
}
