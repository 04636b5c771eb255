// Stand-in for the host platform: the form operation that adds an entry row.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {

    public NewEntry() {
        super("newentry");
    }
}
