// Stand-in for the host platform's OrgTreeBuildType.
package kd.bos.org.model;

public class OrgTreeBuildType {
}
