/*
 * Carries a cash flow item's number and name. It has no equals or hashCode of its own, so two
 * instances with the same number are still separate keys in a set or map.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

/**
 * 现金流量项目视图对象（轻量级）
 */
public class CashflowItemVo implements Serializable {
    private String number;
    private String name;

    public CashflowItemVo(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "CashflowItemVo{" +
                "number='" + number + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
