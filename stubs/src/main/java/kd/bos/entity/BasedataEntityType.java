// Stand-in for the host platform: the type of a base data entity (number / name / master id fields).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }

    public String getMasteridPropName() {
        return "masterid";
    }

    /** 1 when the type has its master id property, else 0 (no master id). */
    public int getMasteridType() {
        return getProperties().containsKey(getMasteridPropName()) ? 1 : 0;
    }
}
