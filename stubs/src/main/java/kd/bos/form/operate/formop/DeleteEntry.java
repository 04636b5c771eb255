// Stand-in for the host platform: the form operation that deletes entry rows.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {

    public DeleteEntry() {
        super("deleteentry");
    }
}
