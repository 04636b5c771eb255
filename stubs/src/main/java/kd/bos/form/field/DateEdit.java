// Stand-in for the host platform: the edit control of a date field (keeps its earliest date).
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    private Date minDate;

    public DateEdit() {
    }

    public DateEdit(String key) {
        super(key);
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
