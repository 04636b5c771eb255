// Stand-in for the host platform: an operation run on a form's data.
package kd.bos.form.operate;

import kd.bos.form.ConfirmTypes;

public class FormOperate extends AbstractOperate {

    public FormOperate() {
    }

    public FormOperate(String operateKey) {
        setOperateKey(operateKey);
    }

    /** The confirm kind is display-only; not kept here. */
    public void setConfirmTypes(ConfirmTypes confirmTypes) {
    }
}
