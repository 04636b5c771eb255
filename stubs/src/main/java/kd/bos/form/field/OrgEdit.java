// Stand-in for the host platform: the edit control of an organisation field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {

    public OrgEdit() {
    }

    public OrgEdit(String key) {
        super(key);
    }
}
