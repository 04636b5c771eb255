// Stand-in for the host platform's DynamicCollectionProperty.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty {
}
