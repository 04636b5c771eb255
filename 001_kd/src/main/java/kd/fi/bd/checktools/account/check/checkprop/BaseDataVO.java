/*
 * Immutable id, number and name of a base data record, with an org subtype that adds nothing.
 */
package kd.fi.bd.checktools.account.check.checkprop;

/**
 * 基础资料简要信息：id、编码、名称
 */
public class BaseDataVO {

    private final Long id;

    private final String number;

    private final String name;

    public BaseDataVO(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a BaseOrgVO prints as "BaseOrgVO{id=..., ...}".
        return getClass().getSimpleName() + "{id=" + id + ", number='" + number + "', name='" + name + "'}";
    }

    /**
     * 组织
     */
    public static class BaseOrgVO extends BaseDataVO {

        public BaseOrgVO(Long id, String number, String name) {
            super(id, number, name);
        }
    }
}
