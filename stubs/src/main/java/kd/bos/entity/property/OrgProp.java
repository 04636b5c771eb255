// Stand-in for the host platform: a property referring to an org, with the org function it draws from.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    private String orgFunc;

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
