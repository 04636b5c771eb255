/*
 * Pairs an org name with its level in the org structure. The one-argument constructor leaves the
 * level null, so code reading getLevel must allow for null.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

/**
 * 组织视图对象（轻量级）：组织名称及其在组织结构中的级次
 */
public class OrgVO implements Serializable {
    private String name;
    private Integer level;

    public OrgVO(String name) {
        this.name = name;
    }

    /**
     * Level is boxed, and a null passed here is kept as it is.
     */
    public OrgVO(String name, Integer level) {
        this.name = name;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "OrgVO{" +
                "name='" + name + '\'' +
                ", level=" + level +
                '}';
    }
}
