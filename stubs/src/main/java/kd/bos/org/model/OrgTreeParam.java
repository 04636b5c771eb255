// Stand-in for the host platform's OrgTreeParam.
package kd.bos.org.model;

public class OrgTreeParam {
}
