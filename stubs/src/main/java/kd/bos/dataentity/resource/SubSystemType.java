// Stand-in for the host platform's SubSystemType.
package kd.bos.dataentity.resource;

public class SubSystemType {
}
