/*
 * Supplies list rows limited to the accounts an organization has across the historical versions of
 * an account table. The constructor fixes the organization and table, and getData collects the
 * account ids from the history query, appends an in-filter on account to the list returned by
 * getQFilters, and then hands paging to the base provider.
 */
package kd.fi.bd.formplugin.descasstacttype;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;

public class AssociatedAccountListProvider extends ListDataProvider {
    long orgId = 0L;
    long accoungTableId = 0L;
    public AssociatedAccountListProvider(long orgId , long accountTableId ){
         this.orgId = orgId;
         this.accoungTableId = accountTableId;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        //在列表插件中重写获取数据方法,隐式调用获取过滤器方法

        List<QFilter> qFilters = getQFilters();

        //获取组织在科目表下各历史版本的科目主键
        DataSet acctHisDataSet = AccountUtils.queryHistoryAcct(orgId, accoungTableId, AccountVersionUtil.getInitBeginDate(), AccountVersionUtil.getEndDate(), "a.fid", null);
        // Ids repeated across several versions collapse here; when none are found no account
        // filter is appended, so the list is not narrowed by account.
        Set<Long> accountIds = new HashSet<>(8);

        while (acctHisDataSet.hasNext()){
            Row row = acctHisDataSet.next();
            accountIds.add(row.getLong("fid"));
        }
        acctHisDataSet.close();
        if (!CollectionUtils.isEmpty(accountIds)) {
            QFilter accountFilter = new QFilter("account", "in", accountIds);
            qFilters.add(accountFilter);
        }
        return super.getData(start, limit);
    }

}
