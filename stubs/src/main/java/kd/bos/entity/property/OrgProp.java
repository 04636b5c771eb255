// Stand-in for the host platform's OrgProp.
package kd.bos.entity.property;

public class OrgProp {
}
