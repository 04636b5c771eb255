/*
 * Narrows the account base-data picker to one use organization's accounts. After the base filter
 * is built, it finds a single organization id in the same two ways as the list data provider. It
 * then loads that organization's account ids from the cache, runs the remaining filters on them in
 * batches, and replaces the whole filter list with one id IN filter. Custom lists, and filters
 * that name more than one organization, keep the filters as built.
 */
package kd.fi.bd.formplugin.account;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.cache.account.AccountCacheHelper;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * AccountviewController.java
 *
 * @Description:会计科目基础资料控制器，按使用组织优化过滤条件
 */

public class AccountviewController extends AbstractBasedataController {

    private static final Log log = ExtLogFactory.getLog(AccountviewController.class);

    /**
     * Captures the digits after "fuseorgid =" in a join filter's property. The capture can be
     * empty, and the callback skips it in that case.
     */
    private static Pattern pattern = Pattern.compile("\\s*fuseorgid\\s*=\\s*(\\d*)\\s*");

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);

        ListShowParameter parameter = event.getListShowParameter();
        // Only a Boolean true skips the optimization; a missing parameter or false goes on.
        Boolean isCustom = (Boolean) parameter.getCustomParam("isCustom");
        //自定义场景不做优化
        if (isCustom != null && true == isCustom) {
            return;
        }
        List<QFilter> qFilters = event.getListShowParameter().getListFilterParameter().getQFilters();
        List<QFilter> useRangeFilters = new ArrayList<>(10);
        //获取使用范围的orgId
        long orgId = 0;

        AccountQueryOptimizer accountQueryOptimizer = new AccountQueryOptimizer(qFilters);
        accountQueryOptimizer.check();

        if ( accountQueryOptimizer.isMatched() ) {
            String orgIdStr = accountQueryOptimizer.getOrgIdStr();
            log.info("=====AccountviewController_AccListDataProvier_orgIdStr:{}=====", orgIdStr);
            orgId = Long.parseLong(orgIdStr);
            useRangeFilters.addAll(accountQueryOptimizer.getOtherQFilters());
        } else {

            // 只处理在 where条件中，使用范围用 fuseorgid = xxx 的成对出现进行优化
            List<Long> orgIds = new ArrayList<>(10);
            QFilterBuilder qFilterBuilder = QFilterBuilder.modifyFilters(qFilters, true, qf -> {
                Matcher matcher = pattern.matcher(qf.getProperty());
                String orgIdStr = matcher.find() ? matcher.group(1) : null;
                if (StringUtils.isNotEmpty(orgIdStr)) {
                    orgIds.add(Long.valueOf(orgIdStr));
                }
                return null;
            }, new QFilterBuilder.RegexFilterNameMatcher("inner\\s*join\\s*T_BD_Account_U.*"));
            // The list data provider takes the first id, but here several organization ids leave
            // the filters untouched.
            if (orgIds.size() > 1) {
                //存在多个使用组织时不做优化
                return;
            } else if (orgIds.size() == 1) {
                orgId = orgIds.get(0);
                useRangeFilters.addAll(qFilterBuilder.getFilters());
            }

        }

        //此处查询科目不加排序
        if ( orgId != 0 ) {

            long startTime = System.currentTimeMillis();
            // Always reads from the cache here, while the list data provider reads it only when a
            // bill parameter is set.
            Set<Long> useRangeDataIds = AccountCacheHelper.getAccountIdsByOrgId(orgId);
            if (DebugTrace.enable()) {
                log.info("AccountviewController_AccountCacheHelper.getAccountIdsByOrgId_COST: {}", System.currentTimeMillis() - startTime);
            }

            startTime = System.currentTimeMillis();
            // Batches of 1999 ids select only id, with no ordering, because only membership
            // matters here.
            DataSet dataSet = BatchProcessUtil.batchQueryDataSet( 1999, useRangeDataIds, (batchAccIds) -> {
                List<QFilter> accountFilters = new ArrayList<>(useRangeFilters);
                accountFilters.add(new QFilter("id", "in", batchAccIds));
                ORM orm = ORM.create();
                return orm.queryDataSet( "AccountTreeList#idFilterDataSetSplit", "bd_accountview", "id", accountFilters.toArray(new QFilter[accountFilters.size()]));
            });
            if (DebugTrace.enable()) {
                log.info("AccountviewController_Batch_QUERY_ID_COST: {}", System.currentTimeMillis() - startTime);
            }

            Set<Long> ids = new LinkedHashSet<>(8);
            List<Long> queryIds = new ArrayList<>(1000);
            try {
                // Keeps each id once, in first-seen order. The DataSet is closed even if reading
                // fails.
                for (Row row : dataSet) {
                    Long id = row.getLong("id");
                    if (! ids.add(id) ) {
                        continue;
                    }

                    queryIds.add(id);
                }
            } finally {
                dataSet.close();
            }

            if (DebugTrace.enable()) {
                log.info("=====queryIds.size:{}=====", queryIds.size());
            }

            QFilter idFilter = new QFilter("id", "in", queryIds);
            // Every filter, including those already applied in the batch queries, is replaced by
            // this id list. When the organization has no matching accounts, the list is empty.
            event.getListShowParameter().getListFilterParameter().getQFilters().clear();
            event.getListShowParameter().getListFilterParameter().getQFilters().add(idFilter);

        }

    }


}
