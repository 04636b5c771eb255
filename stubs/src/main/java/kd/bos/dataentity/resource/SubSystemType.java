// Stand-in for the host platform: sub-system marker passed with resource strings.
package kd.bos.dataentity.resource;

public class SubSystemType {
}
