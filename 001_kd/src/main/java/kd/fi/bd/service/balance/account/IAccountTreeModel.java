/*
 * Builds an account tree model for the given orgs, account table and version period, choosing the
 * implementation from a bill parameter. A value of 1 gives AccountTreeModel2, 2 runs both models
 * side by side and checks that they agree, and any other value gives AccountTreeModel. In the
 * side-by-side mode the filter account ids, the display account ids and the
 * id/masterid/org/parent/level columns of the tree dataset are compared in that order. The first
 * disagreement is logged for both models and raises KDBizException; when all agree, the old model
 * is returned.
 */
package kd.fi.bd.service.balance.account;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.service.account.AccountTreeModel2;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.common.BillParamService;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.DebugTrace;

public interface IAccountTreeModel {

    /**
     * Shared logger for the factory's mode choice and for the output of the side-by-side
     * comparison.
     */
    Log LOG = LogFactory.getLog(IAccountTreeModel.class);

    static IAccountTreeModel getInstance(Long[] orgIds, long accountTableId, long versionPeriodId, QueryParam param) {
        int enableType = BillParamService.getEnableAccountTreeModel();
        if (1 == enableType) {
            LOG.info("use new account tree model.");
            return new AccountTreeModel2(orgIds, accountTableId, versionPeriodId, param);
        } else if (2 == enableType) {

            LOG.warn("parallel testing");

            IAccountTreeModel oldModel = new AccountTreeModel(orgIds, accountTableId, versionPeriodId, param);
            IAccountTreeModel newModel = new AccountTreeModel2(orgIds, accountTableId, versionPeriodId, param);

            //getFilterAccountIds
            Set<Long> oldFilterAccountIds = new HashSet<>(oldModel.getFilterAccountIds());
            // The set is serialized to JSON only when debug tracing is on and the set is
            // non-empty, so large id sets cost nothing otherwise.
            if (DebugTrace.enable() && oldFilterAccountIds.size() > 0) {
                LOG.info("IAccountTreeModel_oldFilterAccountIds: {}", JSONObject.toJSONString(oldFilterAccountIds));
            }

            Set<Long> newFilterAccountIds = newModel.getFilterAccountIds();
            if (DebugTrace.enable() && newFilterAccountIds.size() > 0) {
                LOG.info("IAccountTreeModel_newFilterAccountIds: {}", JSONObject.toJSONString(newFilterAccountIds));
            }

            // The old ids were copied into a new HashSet, so removeAll trims only that copy and
            // leaves the models' own sets untouched. An error is raised only when the sizes differ
            // and some old id is missing from the new set: old {1,2,3} and new {1,2} leave {3} and
            // throw.
            if (oldFilterAccountIds.size() != newFilterAccountIds.size()) {
                oldFilterAccountIds.removeAll(newFilterAccountIds);
                if (!oldFilterAccountIds.isEmpty()) {
                    if (DebugTrace.enable() && oldFilterAccountIds.size() > 0) {
                        LOG.info("IAccountTreeModel_oldFilterAccountIds Is Not Empty: {}", JSONObject.toJSONString(oldFilterAccountIds));
                    }
                    throw new KDBizException("getFilterAccountIds IS NOT EQUAL");
                }
            }

            //getDisplayAccountIds
            Set<Object> oldDisplayAccountIds = new HashSet<>(oldModel.getDisplayAccountIds());
            if (DebugTrace.enable() && oldDisplayAccountIds.size() > 0) {
                LOG.info("IAccountTreeModel_oldDisplayAccountIds: {}", JSONObject.toJSONString(oldDisplayAccountIds));
            }

            Set<Object> newDisplayAccountIds = newModel.getDisplayAccountIds();
            if (DebugTrace.enable() && newDisplayAccountIds.size() > 0) {
                LOG.info("IAccountTreeModel_newDisplayAccountIds: {}", JSONObject.toJSONString(newDisplayAccountIds));
            }

            if (oldDisplayAccountIds.size() != newDisplayAccountIds.size()) {
                oldDisplayAccountIds.removeAll(newDisplayAccountIds);
                if (!oldDisplayAccountIds.isEmpty()) {
                    if (DebugTrace.enable() && oldDisplayAccountIds.size() > 0) {
                        LOG.info("IAccountTreeModel_oldDisplayAccountIds Is Not Empty: {}", JSONObject.toJSONString(oldDisplayAccountIds));
                    }
                    throw new KDBizException("getDisplayAccountIds IS NOT EQUAL");
                }
            }

            //getTreeDataSet
            DataSet oldDs = oldModel.getTreeDataSet()
                    .select(new String[]{"id", "masterid", "org", "parent", "level"})
                    .orderBy(new String[]{"id", "org"});

            // Both datasets are cut to the same five columns and sorted by id then org, so the
            // rows of the two models line up position by position.
            DataSet newDs = newModel.getTreeDataSet()
                    .select(new String[]{"id", "masterid", "org", "parent", "level"})
                    .orderBy(new String[]{"id", "org"});

            // Counting runs on copies, so oldDs and newDs are still unread for the row-by-row walk
            // below. On a count or column mismatch, freshly fetched datasets from both models are
            // logged before the throw.
            if (oldDs.copy().count("id", false) != newDs.copy().count("id", false) || oldDs.getRowMeta().getFieldCount() != newDs.getRowMeta().getFieldCount()) {
                DataSetHelper.logDataSet("old Model dataset:", oldModel.getTreeDataSet());
                DataSetHelper.logDataSet("NEW Model dataset:", newModel.getTreeDataSet());
                throw new KDBizException("getTreeDataSet count IS NOT EQUAL");
            }

            Row oldRow, newRow;
            int rowSize = oldDs.getRowMeta().getFieldCount();
            while (oldDs.hasNext()) {
                oldRow = oldDs.next();
                // Each newDs.next() is paired with oldDs.next(); the equal counts checked above
                // keep the two datasets in step.
                newRow = newDs.next();

                for (int i = 0; i < rowSize; i++) {
                    // Values are compared as text, so a Long 5 and an Integer 5 both read "5" and
                    // match, and two nulls both read "null".
                    if (!String.valueOf(oldRow.get(i)).equals(String.valueOf(newRow.get(i)))) {
                        // The partly read datasets are logged first, then full datasets fetched
                        // again from each model.
                        DataSetHelper.logDataSet("OLD_DATASET:", oldDs);
                        DataSetHelper.logDataSet("NEW_DATASET:", newDs);
                        DataSetHelper.logDataSet("old Model dataset:", oldModel.getTreeDataSet());
                        DataSetHelper.logDataSet("NEW Model dataset:", newModel.getTreeDataSet());
                        throw new KDBizException("getTreeDataSet count IS NOT EQUAL");
                    }
                }
            }

            return oldModel;
        } else {
            // old path
            return new AccountTreeModel(orgIds, accountTableId, versionPeriodId, param);
        }
    }

    /**
     * Rows carry at least the id, masterid, org, parent and level columns, which getInstance
     * selects when it compares models.
     */
    DataSet getTreeDataSet();

    List<Object[]> getAccountTreeData();

    Set<Long> getFilterAccountIds();

    Set<Object> getDisplayAccountIds();

    Map<AccountTreeModel.OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> toMap();
}
