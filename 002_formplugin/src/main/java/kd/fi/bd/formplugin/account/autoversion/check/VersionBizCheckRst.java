/*
 * Mutable result holder with a success flag, a message and two more flags. A new instance reports
 * success with a null message and both flags false until its setters change them.
 */
package kd.fi.bd.formplugin.account.autoversion.check;

/**
 * 新增下级科目时父科目版本化与业务发生情况的校验结果；新建时为通过、无需分配
 */
public class VersionBizCheckRst {

    /**
     * Starts true, so a check that never sets it counts as passed.
     */
    private boolean success = true;

    private String msg;

    private boolean needAssign;

    private boolean versionAddLeaf;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isNeedAssign() {
        return needAssign;
    }

    public void setNeedAssign(boolean needAssign) {
        this.needAssign = needAssign;
    }

    public boolean isVersionAddLeaf() {
        return versionAddLeaf;
    }

    public void setVersionAddLeaf(boolean versionAddLeaf) {
        this.versionAddLeaf = versionAddLeaf;
    }
}
