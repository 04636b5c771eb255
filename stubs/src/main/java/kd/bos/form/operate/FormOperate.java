// Stand-in for the host platform: an operation run on a form's data.
package kd.bos.form.operate;

import kd.bos.form.ConfirmTypes;

public class FormOperate extends AbstractOperate {

    private ConfirmTypes confirmTypes = ConfirmTypes.Default;

    public FormOperate() {
    }

    public FormOperate(String operateKey) {
        setOperateKey(operateKey);
    }

    public ConfirmTypes getConfirmTypes() {
        return confirmTypes;
    }

    public void setConfirmTypes(ConfirmTypes confirmTypes) {
        this.confirmTypes = confirmTypes;
    }
}
