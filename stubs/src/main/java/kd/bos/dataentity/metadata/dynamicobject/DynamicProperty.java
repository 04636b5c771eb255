// Stand-in for the host platform's DynamicProperty.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
}
