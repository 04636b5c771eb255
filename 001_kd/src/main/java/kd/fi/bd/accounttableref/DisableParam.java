package kd.fi.bd.accounttableref;

import java.io.Serializable;

/**
 * 执行失效时使用的参数对象
 *
 */
public class DisableParam implements Serializable {
    private static final long serialVersionUID = 5585950058526977812L;

    /**
     * 是否真实失效 true=真实失效；false=假失效
     */
    private boolean            isRealDisable;

    /**
     * 是否失效源单 true=是；false=否
     */
    private boolean             isDeleteRecord;

    /**
     * 内部构造
     * 
     * @param isDeleteRecord
     *            是否删除记录 true=删除；false=非删除
     * @param isRealDisable
     *            是否真实失效 true=真实失效；false=假失效
     */
    private DisableParam(boolean isDeleteRecord, boolean isRealDisable) {
        // The three shared constants below pass their arguments as (delete, real), so the order
        // here is the reverse of the field order.
        this.isRealDisable = isRealDisable;
        this.isDeleteRecord = isDeleteRecord;
    }

    /**
     * 真实失效参数，不失效源单
     */
    private static final DisableParam REAL_DSIABLE = new DisableParam(false, true);
    
    /**
     * 真实失效参数，失效源单
     */
    private static final DisableParam REAL_DSIABLE_DELETE = new DisableParam(true, true);
    
    /**
     * 假失效参数
     */
    private static final DisableParam FAKE_DISABLE = new DisableParam(false, false);

    /**
     * 获取一个真实失效参数 不失效源单
     * 
     * @return DisableParam
     */
    protected static DisableParam getRealDisableParam() {
        return REAL_DSIABLE;
    }

    /**
     * 获取一个真实失效参数 失效源单
     * 
     * @return DisableParam
     */
    protected static DisableParam getDeleteDisableParam() {
        return REAL_DSIABLE_DELETE;
    }

    /**
     * 假失效并不改变失效源单标识
     * 
     * @return DisableParam
     */
    protected static DisableParam getFakeDisableParam() {
        return FAKE_DISABLE;
    }

    /**
     * 获取是否为真实失效
     * @return true=真实失效；false=假失效
     */
    protected boolean isRealDisable() {
        return isRealDisable;
    }

    /**
     * 设置是否真实失效
     * @param isRealDisable true=真实失效；false=假失效
     */
    protected void setRealDisable(boolean isRealDisable) {
        this.isRealDisable = isRealDisable;
    }

    /**
     * 获取是否删除
     * @return true=是；false=否
     */
    protected boolean isDeleteRecord() {
        return isDeleteRecord;
    }

    /**
     * 设置是否删除
     * @param isDeleteRecord true=是；false=否
     */
    protected void setDeleteRecord(boolean isDeleteRecord) {
        this.isDeleteRecord = isDeleteRecord;
    }

}
