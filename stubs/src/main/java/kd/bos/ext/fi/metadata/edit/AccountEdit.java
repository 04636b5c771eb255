// Stand-in for another finance module: an account field edit (a basedata edit with display properties).
package kd.bos.ext.fi.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class AccountEdit extends BasedataEdit {
    private String displayProp;

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
