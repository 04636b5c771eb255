// Stand-in for the host platform: a property referring to another DynamicObject (e.g. base data).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
