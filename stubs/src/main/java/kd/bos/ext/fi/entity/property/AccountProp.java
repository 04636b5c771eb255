// Stand-in for another finance module: an account (basedata) property; its account-table field, org field and multi-version flag are read from the data.
package kd.bos.ext.fi.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class AccountProp extends BasedataProp {

    /** The field beside this one (same entity or entry row) that refers to the account table, or null. */
    public String getAcctTableField() {
        return fieldBeside("bd_accounttable");
    }

    /** The org field set on the property, else the field beside this one that refers to an org, or null. */
    @Override
    public String getOrgProp() {
        return super.getOrgProp() != null ? super.getOrgProp() : fieldBeside("bos_org");
    }

    /** Whether the referenced accounts are versions of an account: the account entity carries a masterid. */
    public boolean isMultiVersion() {
        return getComplexType() != null && getComplexType().getProperties().containsKey("masterid");
    }

    private String fieldBeside(String entity) {
        if (getParent() != null) {
            for (IDataEntityProperty p : getParent().getProperties()) {
                if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())) {
                    return p.getName();
                }
            }
        }
        return null;
    }
}
