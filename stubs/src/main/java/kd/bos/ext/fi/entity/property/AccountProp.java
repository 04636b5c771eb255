// Stand-in for another finance module: an account (basedata) property; no account-table field or multi-version flag is set here.
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.BasedataProp;

public class AccountProp extends BasedataProp {

    public String getAcctTableField() {
        return null;
    }

    public boolean isMultiVersion() {
        return false;
    }
}
