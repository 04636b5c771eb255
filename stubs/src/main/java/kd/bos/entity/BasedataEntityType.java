// Stand-in for the host platform: the type of a base data entity (number / name / master id fields).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    private String numberProperty = "number";
    private String nameProperty = "name";
    private String masteridPropName = "masterid";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getMasteridPropName() {
        return masteridPropName;
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }

    /** 1 when the type has its master id property, else 0 (no master id). */
    public int getMasteridType() {
        return masteridPropName != null && getProperties().containsKey(masteridPropName) ? 1 : 0;
    }
}
