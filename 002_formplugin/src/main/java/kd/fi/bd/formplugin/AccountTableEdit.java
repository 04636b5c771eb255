/*
 * Form plugin for editing an account table (bd_accounttable). When it initialises, it sets which
 * org function the org field uses, taking it from the page cache or from the tree type of the
 * bd_accountview control view. New records default org and createorg to the root org. After
 * loading and binding, fields are locked once account views or account books refer to the table.
 * propertyChanged turns a plain digit string typed into accountlevel into hyphenated segments, and
 * keeps the two value-source columns of the comassistentry rows consistent. It shares per-page
 * flags with itself through the page cache, because its own setValue calls fire it again.
 */
package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.AccountTableService;
import kd.fi.bd.util.AccountTableUtil;

/**
 * @description 科目表编辑界面
 */
public class AccountTableEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * Page cache key holding the org function, so the control view is queried only once per page.
     */
    private static final String ORGFUNCTIONKEY = "orgfunction";
    /**
     * Always false; passed to setEnable to disable the given fields.
     */
    private static final boolean unable = false;
    /**
     * Prefix of a per-row page cache key. If the key exists, the next valuesourcetype change on
     * that row keeps the value sources instead of clearing them.
     */
    private static final String NEED_CLEAN_VALUE_SOURCE = "needClean";


    @Override
    public void initialize() {
        super.initialize();
        // The org property comes from the cached entity metadata of bd_accounttable. If there is
        // no org field, nothing is set.
        Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType("bd_accounttable").getAllFields();
        OrgProp pro = (OrgProp) map.get("org");
        if(pro == null){
            return;
        }
        // A cached function is reused. Otherwise the tree type of the bd_accountview control view
        // is applied and cached. If there is no control view, the org function is left unchanged.
        if(getPageCache() != null && getPageCache().get(ORGFUNCTIONKEY) != null){
            pro.setOrgFunc(getPageCache().get(ORGFUNCTIONKEY));
        }else{
            DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("bd_accountview");
            if(ctrlview != null){
                String treetype = ctrlview.getString("treetype");
                pro.setOrgFunc(treetype);
                getPageCache().put(ORGFUNCTIONKEY,treetype);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新增对创建组织进行的默认赋值
        long deforgid = OrgUnitServiceHelper.getRootOrgId();
        getModel().setValue("org", deforgid);
        getModel().setValue("createorg", deforgid);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object id = getModel().getValue("id");
        int comAssistCount = getModel().getEntryRowCount("comassistentry");

        // Checks whether any gl_accountbook record uses this table. An account book in use locks
        // the assist rows.
        boolean exists = QueryServiceHelper
                .exists("gl_accountbook", new QFilter[] {new QFilter("accounttable", "=", id)});

        // When the table is in use, every assist row has its key, name, balance, value-source and
        // check columns disabled. Otherwise each row gets only the value-source enabling that
        // matches its own type.
        if (exists && comAssistCount > 0) {
            for (int i = 0; i < comAssistCount; i++) {
                getView().setEnable(unable, i,
                        new String[] { "comassistnumber", "comassistname", "isbalance", "valuesourcetype",
                                "valuesource", "valuesource", "assistantvaluesource", "accheck"});
            }
        } else {
            // 辅助核算项的值来源可编辑性处理
            for (int i = 0; i < comAssistCount; i++) {
                String valueSourceType = (String) getModel().getValue("valuesourcetype", i);
                setValueSourceEnable(valueSourceType, i);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IFormView view = getView();
        long id = (Long) view.getModel().getValue("id");
        // Fetches at most one account view id for this table. The query only has to show whether
        // any account exists.
        DataSet accts =
                QueryServiceHelper.queryDataSet("kd.fi.bd.formplugin.AccountTableEdit.afterLoadData", "bd_accountview",
                        "id", new QFilter("accounttable", "=", Long.valueOf(id)).toArray(), null, 1);
        boolean isextendpnum = (boolean) getModel().getValue("isextendpnum");
        boolean hasAcct;
        // The data set is closed even if hasNext throws.
        try {
            hasAcct = accts.hasNext();
        } finally {
            accts.close();
        }
        // Once accounts exist, the separator, internationality and org can no longer change.
        // isextendpnum is locked only while it is false, so a table that already extends numbers
        // keeps the field editable.
        if (hasAcct) {
            if (!isextendpnum) {
                view.setEnable(isextendpnum, new String[] {"isextendpnum"});
            }
            view.setEnable(unable, new String[] {"seperator"});
            view.setEnable(unable, new String[] {"isinternational"});
            view.setEnable(unable, new String[] {"org"});
        }
        // Keeps createorg in step with the loaded org.
        getModel().setValue("createorg", getModel().getValue("org"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        // Uses only the first entry of the change set, so a batch change on several rows is
        // handled for its first row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        IPageCache pageCache = getPageCache();
        IDataModel dobj = this.getModel();
        if ("accountlevel".equals(propertyName)) {

            // An empty level string is ignored and no validation message is shown.
            String accountlevelValue = dobj.getValue("accountlevel").toString();
            if ("".equals(accountlevelValue)) {
                return;
            }
            // This flag is set just before the value is rewritten below. The rewrite fires this
            // handler again, and the flag makes that second pass skip the checks (and is removed there).
            String key = this.getPageCache().getPageId() + "isFirstAutoSplitLevel";
            boolean isFirstAutoSplitLevel = this.getPageCache().get(key) != null;
            this.getPageCache().remove(key);
            boolean isInternational = (boolean) dobj.getValue("isinternational");
            if (!isFirstAutoSplitLevel) {
                Optional<String> checkRes;
                // A present Optional holds a message. It is shown and the edit goes no further.
                checkRes = AccountTableService.isDigit(accountlevelValue);
                if (checkRes.isPresent()) {
                    getView().showErrorNotification(checkRes.get());
                    return;
                }
                // For example, "432" becomes "4-3-2" through changeFormat. The flag is set first
                // so that the nested propertyChanged fired by setValue skips validation of the
                // rewritten value.
                if (!accountlevelValue.contains("-")) {// 未填写连接符，默认在每位之间添加连接符
                    this.getPageCache().put(key, "true");
                    String newValue = changeFormat(accountlevelValue);
                    dobj.setValue("accountlevel", newValue);
                } else {
                    // Input that already has hyphens is checked against the table's maximum level
                    // rule. That rule depends on whether the table is international.
                    checkRes = AccountTableService.checkAcctTableMaxLevel(accountlevelValue, isInternational);
                    if (checkRes.isPresent()) {
                        getView().showErrorNotification(checkRes.get());
                        return;
                    }
                }
            }
        } else if ("valuesourcetype".equals(propertyName)) {
            // The enable state follows the new type before any values are cleared.
            setValueSourceEnable((String) e.getChangeSet()[0].getNewValue(), rowIndex);
            // 值来源类型改变时清空两个值来源，除非该行已标记为不清空
            if (pageCache.get(NEED_CLEAN_VALUE_SOURCE + rowIndex) == null) {
                getModel().setValue("valuesource", null, rowIndex);
                getModel().setValue("assistantvaluesource", null, rowIndex);
            } else {
                pageCache.remove(NEED_CLEAN_VALUE_SOURCE + rowIndex);
            }
        } else if ("assistantvaluesource".equals(propertyName)) {
            // Choosing an assistant value source forces the row's type to "2". If the type was
            // something else, the row is flagged first, so the type change fired by setValue does
            // not clear the source just picked. If the type was already "2", setValue makes no
            // change and no flag is needed.
            if (e.getChangeSet()[0].getNewValue() != null) {
                // 如果值来源类型不是自定义核算维度改值，那么标记，在值来源类型改变时不清空值来源
                if (!"2".equals(e.getChangeSet()[0].getDataEntity().getString("valuesourcetype"))) {
                    pageCache.put(NEED_CLEAN_VALUE_SOURCE + rowIndex, "false");
                }
                getModel().setValue("valuesourcetype", "2", rowIndex);
            }
        } else if ("org".equals(propertyName)) {
            // createorg always follows org.
            getModel().setValue("createorg", e.getChangeSet()[0].getNewValue());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {

            String accountlevelValue = getModel().getValue("accountlevel").toString();

            // maxlevel is the number of hyphen-separated segments. For example, "4-3-2" gives 3.
            String[] strs = accountlevelValue.split("-");
            int maxSize = strs.length;
            getModel().setValue("maxlevel", maxSize);
        } else if (args.getSource() instanceof NewEntry || source instanceof DeleteEntry) {
            // Adding or deleting entry rows requires a license. Without one, the operation is
            // cancelled and the form described by the license result is shown.
            LicenseCheckResult checkResult = AccountTableUtil.getHasLicense();
            if (!checkResult.getHasLicense()) {
                args.setCancel(Boolean.TRUE);
                getView().showForm(FormShowParameter.fromJsonString(checkResult.getCancelFormShowParameter()));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The value-source picker lists only BaseFormModel entries, leaving out any id already
        // chosen in a comassistentry row. This means a source cannot be picked twice.
        BasedataEdit valueSourceEdit = (BasedataEdit) this.getControl("valuesource");
        valueSourceEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParam.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.add(new QFilter("modeltype", "in", new String[]{"BaseFormModel"}));
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("comassistentry");
            Set<String> valueSourceIdSet = new HashSet<>(8);
            entryEntity.forEach(row ->
                    valueSourceIdSet.add(row.getString("valuesource_id"))
            );
            if (CollectionUtils.isNotEmpty(valueSourceIdSet)) {
                qFilters.add(new QFilter("id", "not in", valueSourceIdSet));
            }
            listFilterParameter.getQFilters().addAll(qFilters);
        });
        BasedataEdit assistantValSourceEdit = (BasedataEdit) this.getControl("assistantvaluesource");
        // The assistant value-source picker only leaves out ids already used in other rows. It
        // adds no model-type filter.
        assistantValSourceEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParam.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>(8);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("comassistentry");
            Set<Long> assistantValSourceIdSet = new HashSet<>(8);
            entryEntity.forEach(row ->
                    assistantValSourceIdSet.add(row.getLong("assistantvaluesource_id"))
            );
            if (CollectionUtils.isNotEmpty(assistantValSourceIdSet)) {
                qFilters.add(new QFilter("id", "not in", assistantValSourceIdSet));
            }
            listFilterParameter.getQFilters().addAll(qFilters);
        });

        //设置所属组织的数据过滤规则, 只显示当前用户具有科目表权限的组织
        OrgEdit orgEdit = (OrgEdit) this.getControl("org");
        orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Limits the org picker to orgs where the current user holds the given permission
                // item on bd_accounttable in the fibd app.
                List<Long> orgIds = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), "fibd", "bd_accounttable", "47150e89000000ac");
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", orgIds));
            }
        });
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // 新增行对一些特殊字段进行默认赋值
        if ("comassistentry".equals(e.getEntryProp().getName())) {
            // A new comassistentry row starts with the type "1" enabling: valuesource is editable
            // and assistantvaluesource is locked.
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            setValueSourceEnable("1", rowIndex);
            // Only the first assist row is marked as the balance dimension by default.
            if (rowIndex == 0) {
                getModel().setValue("isbalance", true, rowIndex);
            }
        }
    }

    /**
     * Accepts single digits separated by hyphens. For example, "4-3-2" passes: the last char is a
     * digit, even indexes are digits and odd indexes are hyphens. "43-2" fails because index 2 is
     * '-'.
     */
    private Boolean isCorrectFormat(String str) {
        if (!isDigit(String.valueOf(str.charAt(str.length() - 1)))) {
            return false;
        }
        for (int i = 0; i < str.length(); i += 2) {
            if (!isDigit(String.valueOf(str.charAt(i)))) {
                return false;
            }
        }
        for (int j = 1; j < str.length() - 1; j += 2) {
            if (!"-".equals(String.valueOf(str.charAt(j)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts a hyphen after every character except the last, so "432" becomes "4-3-2". The caller
     * has already rejected an empty string, which would fail on charAt(-1).
     */
    private String changeFormat(String str) {
        StringBuilder stb = new StringBuilder();
        for (int i = 0; i < str.length() - 1; i++) {
            stb.append(str.charAt(i));
            stb.append('-');
        }
        stb.append(str.charAt(str.length() - 1));
        return stb.toString();
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, not just ASCII 0 to 9.
     */
    private Boolean isDigit(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    // 值来源类型 1: 额外属性, 2: 自定义核算维度
    private void setValueSourceEnable(String valueSourceType, int rowIndex) {

        // Type "1" enables only valuesource, and type "2" enables only assistantvaluesource. Any
        // other value, including null, disables both.
        if ("1".equals(valueSourceType)) {
            getView().setEnable(true, rowIndex, new String[] {"valuesource"});
            getView().setEnable(false, rowIndex, new String[] {"assistantvaluesource"});
        } else if ("2".equals(valueSourceType)) {
            getView().setEnable(true, rowIndex, new String[] {"assistantvaluesource"});
            getView().setEnable(false, rowIndex, new String[] {"valuesource"});
        } else {
            getView().setEnable(false, rowIndex, new String[] {"valuesource", "assistantvaluesource"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }
}
