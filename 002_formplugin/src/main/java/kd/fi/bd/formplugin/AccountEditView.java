/*
 * Holds the view, model and page cache of the account edit form. It asks AccountVersionUtil for
 * the latest versions below the account in the model: either those of subordinate orgs with the
 * same number, or the direct children in the current org. Org and account table ids come from the
 * model's base data values, and 0 stands for an unset value.
 */
package kd.fi.bd.formplugin;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * 科目编辑界面：视图、模型与页面缓存，以及按当前科目查询下级数据
 */
class AccountEditView {

    private final IFormView view;

    private final IDataModel model;

    private final IPageCache pageCache;

    AccountEditView(IFormView view, IDataModel model, IPageCache pageCache) {
        this.view = view;
        this.model = model;
        this.pageCache = pageCache;
    }

    IFormView getAccountEditView() {
        return view;
    }

    /**
     * 下级组织创建的同编码最新版本科目；无下级组织或无编码时为null
     */
    DataSet getAllSubordinateOrgAccounts() {
        return AccountVersionUtil.getAllSubordinateOrgAccounts(getOrgId(), getAccountTableId(),
                (String) model.getValue("number"));
    }

    /**
     * 当前组织下本科目的直接下级最新版本科目；无组织或无长编码时为null
     */
    DataSet getAllDirectSubordinateAccounts() {
        // A missing level counts as 0; any other value is parsed from its text, so a non-numeric
        // level throws NumberFormatException.
        Object level = model.getValue("level");
        return AccountVersionUtil.getAllDirectSubordinateAccounts(getOrgId(), getAccountTableId(),
                (String) model.getValue("longnumber"), level == null ? 0 : Integer.parseInt(level.toString()));
    }

    /**
     * 使用组织，未设置时取创建组织
     */
    private long getOrgId() {
        long orgId = getId("useorg");
        return orgId == 0 ? getId("createorg") : orgId;
    }

    private long getAccountTableId() {
        return getId("accounttable");
    }

    /**
     * Returns the primary key of a base data value as a long. A null key, or a value that isn't a
     * DynamicObject (null included), gives 0; a non-numeric key throws NumberFormatException.
     */
    private long getId(String key) {
        Object value = model.getValue(key);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        return 0L;
    }
}
