// Stand-in for the host platform: the edit control of a date range; names its start and end date fields.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {

    private String startDateFieldKey;
    private String endDateFieldKey;

    public DateRangeEdit() {
    }

    public DateRangeEdit(String key) {
        super(key);
    }

    public DateRangeEdit(String key, String startDateFieldKey, String endDateFieldKey) {
        super(key);
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
