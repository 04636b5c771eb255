/*
 * List plugin that guards the "updatevoucher" operation on the account version list. Before the
 * operation runs, it reads the org and account table chosen in the list's filter controls, and
 * requires both. It checks that the first org is a detail org, then passes the first org and table
 * ids to the operation as option variables. A distributed lock on the org/table pair cancels the
 * operation when the lock cannot be taken.
 */
package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 更新凭证，科目版本列表插件
 */
public class AccountVersionListForUpdateVoucher extends AbstractTreeListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String key = operateInfo.getOperateKey();
        if ("updatevoucher".equals(key)) {
            // Both lists come from the list's filter controls. A null result, meaning there are no
            // control filters, is treated like an empty selection.
            List<Long> orgIds = getCustomFilterIds(this.getView(), "useorg.id");
            List<Long> accountTableIds = getCustomFilterIds(this.getView(), "accounttable.id");
            if (orgIds == null || orgIds.size() == 0 || accountTableIds == null || accountTableIds.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u7ec4\u7ec7\u201d\u548c\u201c\u79d1\u76ee\u8868\u201d\u3002",
                        "AccountVersionListForUpdateVoucher_0", "fi-bd-formplugin"));
                return;
            }

            // The first org is looked up in the default structure of view 10. An org missing there is
            // no detail org of that view either.
            DynamicObject orgStruct = QueryServiceHelper.queryOne("bos_org_structure", "isleaf", new QFilter[] {
                    new QFilter("org", "=", orgIds.get(0)), new QFilter("view", "=", 10L),
                    new QFilter("view.isdefault", "=", true) });
            if (orgStruct == null || !orgStruct.getBoolean("isleaf")) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u660e\u7ec6\u7ec4\u7ec7", "", "fi-bd-formplugin"));
            }

            // Only the first selected org and account table are sent to the operation, as
            // string-valued option variables.
            operateInfo.getOption().setVariableValue("useorg", String.valueOf(orgIds.get(0)));
            operateInfo.getOption().setVariableValue("accounttable", String.valueOf(accountTableIds.get(0)));

            // One lock key per org and table pair. The lock is released when the try block ends.
            // If another holder has the key, an error is shown and the operation is cancelled.
            String lockKey = "fi/bd/updatevoucher/" + orgIds.get(0) + accountTableIds.get(0);
            try (DLock lock = DLock.create(lockKey).fastMode()) {
                if (!lock.tryLock()) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u548c\u79d1\u76ee\u8868\u6b63\u5728\u66f4\u65b0\u5bf9\u5e94\u51ed\u8bc1\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                                "AccountVersionListForUpdateVoucher_1", "fi-bd-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Reads the values of one filter field from the list view and turns them into ids. The view
     * must be an IListView or the cast fails. Blank values are skipped, and the rest are parsed
     * with Long.valueOf. For example, ["1001", "", "1002"] yields [1001, 1002]. A value that is
     * not numeric throws NumberFormatException.
     */
    public static List<Long> getCustomFilterIds(IFormView view, String fieldName) {
        IListView listView = (IListView) view;
        ControlFilters c = listView.getControlFilters();
        if (c == null) {
            return null;
        }
        List<Object> result = c.getFilter(fieldName);
        List<Long> ids = new ArrayList<>(result.size());
        for (Object v : result) {
            if (!"".equals(v.toString())) {
                ids.add(Long.valueOf(v.toString()));
            }
        }

        return ids;
    }
}
