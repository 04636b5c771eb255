// Stand-in for the host platform's DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
}
