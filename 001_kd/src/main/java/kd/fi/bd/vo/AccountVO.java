/*
 * Lightweight, serializable view of one account: its number, its name, the account id and an
 * optional level, filled in by one of two constructors.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

/**
 * 会计科目视图对象（轻量级）
 */
public class AccountVO implements Serializable {
    private String number;
    private String name;
    /**
     * 科目id
     */
    private Long accountTableId;

    private Integer level;

    /**
     * Leaves level null, so getLevel returns null for objects built through this constructor.
     */
    public AccountVO(String number, String name, long accountTableId) {
        this.number = number;
        this.name = name;
        this.accountTableId = accountTableId;
    }

    public AccountVO(String number, String name, long accountTableId, Integer level) {
        this.number = number;
        this.name = name;
        this.accountTableId = accountTableId;
        this.level = level;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Unboxes the stored Long. That cannot fail here, because every constructor and the setter
     * take a primitive long.
     */
    public long getAccountTableId() {
        return accountTableId;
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

    @Override
    public String toString() {
        // Level is not part of this text.
        return "AccountVO{" +
                "number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", accountTableId=" + accountTableId +
                '}';
    }
}
