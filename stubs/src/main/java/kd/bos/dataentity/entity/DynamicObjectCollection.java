// Stand-in for the host platform's DynamicObjectCollection.
package kd.bos.dataentity.entity;

public class DynamicObjectCollection {
}
