// Stand-in for another finance module: an account (basedata) property, with its account-table field and multi-version flag.
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.BasedataProp;

public class AccountProp extends BasedataProp {
    private String acctTableField;
    private boolean multiVersion;

    public String getAcctTableField() {
        return acctTableField;
    }

    public void setAcctTableField(String acctTableField) {
        this.acctTableField = acctTableField;
    }

    public boolean isMultiVersion() {
        return multiVersion;
    }

    public void setMultiVersion(boolean multiVersion) {
        this.multiVersion = multiVersion;
    }
}
