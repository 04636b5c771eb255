// Stand-in for the host platform's OrgParam.
package kd.bos.org.model;

public class OrgParam {
}
