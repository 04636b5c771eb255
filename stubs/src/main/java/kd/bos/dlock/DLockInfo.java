// Stand-in for the host platform: who holds a lock key, with its description and creation time.
package kd.bos.dlock;

import java.util.Date;

public class DLockInfo {

    private final String key;
    private final String desc;
    private final Date createTime;

    public DLockInfo(String key, String desc, Date createTime) {
        this.key = key;
        this.desc = desc;
        this.createTime = createTime;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }

    public Date getCreateTime() {
        return createTime;
    }

    @Override
    public String toString() {
        return "DLockInfo{key=" + key + ", desc=" + desc + ", createTime=" + createTime + "}";
    }
}
