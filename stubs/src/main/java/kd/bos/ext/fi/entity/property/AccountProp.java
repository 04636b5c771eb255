// Stand-in for another finance module: an account (basedata) property; its account-table field and multi-version flag are read from the data.
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.BasedataProp;

public class AccountProp extends BasedataProp {

    /** The field beside this one (same entity or entry row) that refers to the account table, or null. */
    public String getAcctTableField() {
        return fieldBeside("bd_accounttable");
    }

    /** Whether the referenced accounts are versions of an account: the account entity carries a masterid. */
    public boolean isMultiVersion() {
        return getComplexType() != null && getComplexType().getProperties().containsKey("masterid");
    }
}
