// Stand-in for the host platform's DynamicSimpleProperty.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {
}
