/*
 * Backs an edit form that links accounting accounts to a descriptive-dimension combination. The
 * account F7 picker is limited to the header's account table, a version end date and the accounts
 * the organization may see. A new record is seeded with its account table, number and name from
 * the show parameters and the chosen group. Import rows reduce each base-data lookup to the one
 * account matching the row's account number. Saving goes through the custom save button, which
 * holds a distributed lock per organization and group.
 */
package kd.fi.bd.formplugin.descasstacttype;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.FibdApp;

import org.apache.commons.lang3.ObjectUtils;

public class AssociatedAccountEditPlugin extends AbstractFormPlugin {

    /**
     * Per-thread cache from account table number to id, filled lazily by queryAccTableInfo so
     * repeated import rows with the same table number skip the lookup.
     */
    private static ThreadLocal<Map<String, Long>> accTableMap = ThreadLocals.create();

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("mulaccount", "button_save");
        BasedataEdit asstactitem = this.getView().getControl("mulaccount");
        // Runs before the account picker opens; the table and date filters are added first because
        // getAccountDataFilter receives the list already holding them.
        asstactitem.addBeforeF7SelectListener(select -> {
            // 根据科目表以及当前组织过滤会计科目
            DynamicObject m = getModel().getDataEntity();
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            // 此控制属性用来表示是否需要会计科目的基础数据过滤，用在维度F7界面
            long accountTableId = m.getDynamicObject("accounttable").getLong("id");
            showParam.setCustomParam("acct_filter","true");
            List<QFilter> filterList = showParam.getListFilterParameter().getQFilters();
            // 当前科目表下的会计科目
            QFilter accTableFilter = new QFilter("accounttable", "=", accountTableId);
            filterList.add(accTableFilter);
            // Keeps accounts whose end date is not before AccountVersionUtil.getEndDate(); the
            // import path uses equality instead.
            QFilter dateFilter = new QFilter("enddate", ">=", AccountVersionUtil.getEndDate());
            filterList.add(dateFilter);
            // 当前组织可见的会计科目(会计科目数据隔离)
            long orgId = m.getLong("useorg_id");
            QFilter accountDataFilter = AccountUtils.getAccountDataFilter(orgId, accountTableId, filterList);
            filterList.add(accountDataFilter);
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel dataModel = getModel();
        IFormView view = getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // Only a form opened with custom parameters is seeded; otherwise the new record is left as
        // created.
        if (!customParams.isEmpty()) {
            // The setValue calls below sit inside an init block, and each of the three exits below
            // reaches endInit.
            dataModel.beginInit();
            DynamicObject accounttable = (DynamicObject) dataModel.getValue("accounttable");
            if (accounttable == null && customParams.get("accTableId") == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择“说明性维度组合”。", "AssociatedAccountEditPlugin_3", FibdApp.instance.formpluginModule()));
                // This return and the one below close the init block before leaving.
                dataModel.endInit();
                return;
            }

            // A table already on the record wins over the parameter; otherwise accTableId is
            // parsed from its string form, e.g. "1001" becomes 1001L.
            dataModel.setValue("accounttable", accounttable == null ? Long.parseLong(String.valueOf(customParams.get("accTableId"))) : accounttable.getLong("id"));
            // The table is set before this check, so a missing group leaves the table filled but
            // number and name empty.
            DynamicObject descAssGroupDy = (DynamicObject) dataModel.getDataEntity().getDynamicObject("group");
            if (Objects.isNull(descAssGroupDy)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择说明性维度组合。", "AssociatedAccountEditPlugin_2", FibdApp.instance.formpluginModule()));
                dataModel.endInit();
                return;
            }
            String number = descAssGroupDy.getString("number");
            dataModel.setValue("number", number);
            String name = descAssGroupDy.getString("name");
            dataModel.setValue("name", name);
            dataModel.endInit();
        }
    }

    /**
     * 引入时只保留与引入行科目编码对应的会计科目
     *
     * @param e
     */
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        // 单据头信息判断是否是本身
        Object source = e.getSource();
        // Assumes the import event's source is a RowMapper, whose source map holds the raw row
        // fields read below.
        Map<String, Object> sourceObj = ((RowMapper) source).getSourceObj();
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        // 当前组织
        Map<String, Object> orgInfo = (Map<String, Object>) sourceObj.get("createorg");
        // 当前科目信息
        Map<String, Object> accountInfo = (Map<String, Object>) sourceObj.get("account");
        // 会计科目表信息
        Map<String, Object> accountTableInfo = (Map<String, Object>) sourceObj.get("accounttable");
        // The organization id is parsed from its string form, so "123" and 123L give the same id.
        long orgId = Long.parseLong(orgInfo.get("id").toString());
        String accountTableNumber = String.valueOf(accountTableInfo.get("number"));
        long accountTableId = queryAccTableInfo(accountTableNumber);
        List<QFilter> filters = new ArrayList<>(10);
        QFilter accFilter = new QFilter("number", "=", accountInfo.get("number"));
        filters.add(accFilter);
        // 多版本有效性
        QFilter dateFilter = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        filters.add(dateFilter);
        Set<Long> accountIds = AccountUtils.queryAccountIds(orgId, accountTableId, filters);
        // An account number with no match aborts the row with a business error that repeats the
        // number.
        if (CollectionUtils.isEmpty(accountIds)) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到科目编码“%s”,，检查编码是否填写错误。", "AssociatedAccountEditPlugin_1", FibdApp.instance.formpluginModule()), accountInfo.get("number")));
        }
        // If several ids match, the first in the set's iteration order is the one kept.
        long accountId = accountIds.iterator().next();
        // 校验基础数据
        checkCurrBaseData(searchResult, accountId);
    }

    /**
     * 保存时处理并发
     *
     * @param evt 事件对象。
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Only the save button is handled here; other registered controls fall through.
        if (source.getKey().equals("button_save")) {
            DynamicObject descAsstactType = getModel().getDataEntity(true);
            DynamicObject org = descAsstactType.getDynamicObject("createorg");
            DynamicObject group = descAsstactType.getDynamicObject("group");
            // 同一组织下选择的组合一致时，不能同时保存
            String preKey = "fi/bd/saveAssociatedAcc" + org.getLong("id") + group.getLong("id");

            // tryLock does not wait: a busy key shows a tip instead of saving, and
            // try-with-resources releases the lock once the save call returns.
            try (DLock lock = DLock.create(preKey).fastMode()) {
                if (lock.tryLock()) {
                    OperateOption operateOption = OperateOption.create();
                    getView().invokeOperation("save", operateOption);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("该组织正在操作相同的组合，请稍后再试。", "AssociatedAccountEditPlugin_0", FibdApp.instance.formpluginModule()));
                }
            }
        }
    }

    /**
     * 查询科目表信息
     *
     * @param accTableNumber
     * @return
     */
    private Long queryAccTableInfo(String accTableNumber) {
        // The first call on a thread creates its map.
        if (null == accTableMap.get()) {
            Map<String, Long> currAccTableMap = new HashMap<>(8);
            accTableMap.set(currAccTableMap);
        }
        if (!accTableMap.get().containsKey(accTableNumber)) {
            // Loads only the id field of the table with this number.
            DynamicObject accTableDy = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttable", "id", new QFilter("number", "=", accTableNumber).toArray());
            // An unknown table number raises a business error that includes the number.
            if (ObjectUtils.isEmpty(accTableDy)) {
                throw new KDBizException(ResManager.loadKDString("找不到科目表编码“%s”，检查编码填写错误。", "AssociatedAccountEditPlugin_4", FibdApp.instance.formpluginModule(), accTableNumber));
            }
            // The id is stored before returning so later rows with this number hit the cache.
            accTableMap.get().put(accTableNumber, accTableDy.getLong("id"));
            return accTableDy.getLong("id");
        }
        return accTableMap.get().get(accTableNumber);
    }

    /**
     * 校验基础数据是否是本身
     *
     * @param searchResult 查询的基础数据
     * @param checkValueId 校验的id
     */
    private void checkCurrBaseData(Map<BasedataItem, List<Object>> searchResult, long checkValueId) {
        // For every base-data field in the search result, removes each candidate not equal to
        // checkValueId, which is boxed to Long; e.g. [5, 9, 5] with id 5 becomes [5, 5], and a
        // list with no match becomes empty.
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> basedata = entry.getValue();
            // Empty candidate lists are skipped.
            if (!basedata.isEmpty()) {
                Iterator<Object> iterator = basedata.iterator();
                while (iterator.hasNext()) {
                    if (!iterator.next().equals(checkValueId)) {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
