package kd.fi.bd.indexing.integrator;

import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.fi.bd.indexing.cdc.StatisticDBServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 按组织、期间维度维护GL凭证统计数据的入口
 */
public class GLStatisticIntegrator {

    /**
     * 维护统计数据
     *
     * @param orgIds       组织ID
     * @param periodIds    会计期间
     */
    public static int[] initOrgPeriodDimGroupFromGLVoucher(Collection<Long> orgIds, Collection<Long> periodIds) {

        // 拼接QFilter
        QFilterBuilder qFilterBuilder = new QFilterBuilder();
        // The third argument is passed as true for both org and period; its effect lies inside
        // QFilterBuilder.
        qFilterBuilder.addIn("org", orgIds, true);
        qFilterBuilder.addIn("period", periodIds, true);

        // 根据QFilter维护统计数据并将结果输出
        int[] updatedResult = StatisticDBServiceHelper.initOrgPeriodDimGroupFromGLVoucher(qFilterBuilder.toArray());

        return updatedResult;
    }

    /**
     * 删除组织期间维度统计数据
     *
     * @param orgIds       collection of organization ids
     * @param periodIds    collection of period Ids
     */
    public static long[] deleteOrgPeriodDimGroup(Collection<Long> orgIds, Collection<Long> periodIds) {

        // Makes sure a request context exists before the helper runs, for example on background
        // threads.
        RequestContext.getOrCreate();
        return  StatisticDBServiceHelper.deleteOrgPeriodDimGroup(orgIds, periodIds);
    }
    
}
