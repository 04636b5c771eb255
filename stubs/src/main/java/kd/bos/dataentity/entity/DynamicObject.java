// Stand-in for the host platform's DynamicObject.
package kd.bos.dataentity.entity;

public class DynamicObject {
}
