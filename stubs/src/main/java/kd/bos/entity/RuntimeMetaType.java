// Stand-in for the host platform's RuntimeMetaType.
package kd.bos.entity;

public class RuntimeMetaType {
}
