/*
 * Runs consistency checks on the accounts of an account table from a form. Each toolbar item picks
 * an AccountCheckType, and the chosen table is packed into a ControlCheckCtx and handed to
 * CheckHandle on a background thread; when a bill parameter is on, a set of organisations goes
 * with it. The progress bar's callbacks then keep reloading the result table t_bd_accountcheckrs
 * into the entryentity grid. The page cache is the state shared between the launch and the
 * callbacks: "mark" flags start or finish, "msg" carries error text, and "results" and
 * "showLoadingMsg" steer the loading mask. A check must be launched through itemClick before
 * onProgress has anything to report.
 */
package kd.fi.bd.formplugin.bdctrl.asstctl;

import java.util.EventObject;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.checktools.account.check.AccountCheckType;
import kd.fi.bd.checktools.account.check.CheckHandle;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.BillParamUtil;

/**
 * 科目辅助核算版本控制检查
 */
public class AccountAssistVersionControlCheckerPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(AccountAssistVersionControlCheckerPlugin.class);
    /**
     * Route to the gl database, used only to read the check results table.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("gl");
    /**
     * Page cache key under which the selected account table id is stored as a decimal string.
     */
    private static final String CACHEKEY_ACCOUNTTABLEID = "accTableId";
    private static final String PROGRESSBARAP = "progressbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for clicks on every item of the toolbarap toolbar, which itemClick dispatches
        // by item key.
        addItemClickListeners("toolbarap");

        ProgressBar progress = getControl(PROGRESSBARAP);
        // Makes this plugin receive onProgress callbacks while the bar runs; the bar is started in
        // checkbytable.
        progress.addProgressListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Item keys not listed here are ignored; both checkbytable and all run
        // AccountCheckType.ALL.
        switch (key) {
            case "checkbytable":
                checkbytable(AccountCheckType.ALL);
                break;
            case "asst":
                checkbytable(AccountCheckType.ASST);
                break;
            case "higher_and_lower_isleaf":
                checkbytable(AccountCheckType.HIGHER_AND_LOWER_ISLEAF);
                break;
            case "long_number_name":
                checkbytable(AccountCheckType.LONG_NUMBER_NAME);
                break;
            case "repeat":
                checkbytable(AccountCheckType.REPEAT);
                break;
            case "defect_rel":
                checkbytable(AccountCheckType.DEFECT_REL);
                break;
            case "biz_check":
                checkbytable(AccountCheckType.BIZ_CHECK);
                break;
            case "version_date":
                checkbytable(AccountCheckType.VERSION_DATE);
                break;
            case "all":
                checkbytable(AccountCheckType.ALL);
                break;
            case "check_prop":
                checkbytable(AccountCheckType.CHECK_PROP);
                break;
            case "check_firstlevel_account":
                checkbytable(AccountCheckType.CHECK_FIRST_LEVEL_ACC);
                break;
            case "check_journal":
                checkbytable(AccountCheckType.CHECK_JOURNAL);
                break;
            case "check_userange_exc":
                checkbytable(AccountCheckType.CHECK_USERANGE_EXC);
                break;
            case "asst_repeat":
                checkbytable(AccountCheckType.ASST_REPEAT);
                break;
            case "checkassignrelationship":
                checkbytable(AccountCheckType.CHECK_ASSIGN);
                break;
            case "checkusedata":
                checkbytable(AccountCheckType.CHECK_USE_EXC);
                break;
            case "subordinatehavebutnotsupe":
                checkbytable(AccountCheckType.SUBORDINATE_HAVE_BUT_NOT_SUPERIORIMPL);
                break;
            default:
                break;
        }
    }


    private void checkbytable(AccountCheckType checkType) {
        Object accounttable = getModel().getValue("accounttable");
        // Without a selected account table nothing is started: no cache keys are set and the
        // progress bar stays idle.
        if (accounttable == null) {
            //请选择要检查的“科目表”。
            getView().showTipNotification(ResManager.loadKDString("请选择要检查的“科目表”。", "AccountAssistVersionControlCheckerPlugin_0", "fi-bd-formplugin", new Object[0]));
            return;
        }
        logger.info("check_begin:"+accounttable);

        // Mark is reset to start before the bar starts, so the first onProgress callback cannot
        // see a finish value left from an earlier run and stop at once.
        getPageCache().put("mark", "start");
        ProgressBar progressbarap = this.getControl("progressbarap");
        progressbarap.start();
        getPageCache().put("percent", "0");
        showLoading();

        // The account table field holds a DynamicObject; only its id is passed on to the check.
        Long tableId = ((DynamicObject) accounttable).getLong("id");
        getPageCache().put(CACHEKEY_ACCOUNTTABLEID, Long.toString(tableId));

        this.checkbytable(tableId, checkType);
    }

    private void checkbytable(Long tableId, AccountCheckType checkType) {
        // When this bill parameter is true, the check is limited to the selected organisations;
        // the flag is also cached under the page id as the text true or false.
        Boolean checkedToRepair = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.account.acccheck", false);
        getView().getPageCache().put(getView().getPageId(), checkedToRepair.toString());
        Set<Long> selectedOrgs = null;
        if(checkedToRepair){
            Object orgs = getModel().getValue("orgs");
            // With the flag on, an empty orgs field aborts the launch with a business exception.
            if (Objects.isNull(orgs)) {
                //请选择需要检查的组织
                throw new KDBizException(ResManager.loadKDString("请选择需要检查的组织","AccountAssistVersionControlCheckerPlugin_2",
                        "fi-bd-formplugin", new Object[0]));
            }
            DynamicObjectCollection orgCollection = (DynamicObjectCollection) orgs;
            // Each selected row wraps the organisation in fbasedataid, and collecting into a set
            // drops duplicate ids; with the flag off, selectedOrgs stays null.
            selectedOrgs = orgCollection.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        }
        getPageCache().put("showLoadingMsg", null);
        ControlCheckCtx ctx = new ControlCheckCtx(getView(), tableId, checkType, selectedOrgs);
        // The check runs on a pool thread, so this method returns at once; the grid is filled only
        // by later onProgress callbacks.
        ThreadService.execute(() -> new CheckHandle(ctx).handle(), TaskType.FIBD_ACCOUNT_ASSIST_VERSION_CONTROL_CHECK_ASYNC);
    }


    /**
     * 进度回调：刷新检查结果分录，检查完成时提示并停止进度条
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        IDataModel model = this.getModel();
        // Each callback clears the grid and rebuilds it from the whole results table, so rows are
        // never appended twice across callbacks.
        model.deleteEntryData("entryentity");

        SqlBuilder sb = new SqlBuilder();
        // The query has no filter, so every row in t_bd_accountcheckrs is shown, whatever table or
        // organisations were chosen.
        sb.append(" select forgid,forgname,faccountnumber,fresult,fdesc,ftype from t_bd_accountcheckrs ");
        try (DataSet dataSet = DB.queryDataSet(AccountAssistVersionControlCheckerPlugin.class.getSimpleName(), DB_ROUTE, sb)) {
            for (Row row : dataSet) {
                int rowIndex = model.createNewEntryRow("entryentity");
                model.setValue("orgid", row.getLong("forgid"), rowIndex);
                model.setValue("orgname", row.getString("forgname"), rowIndex);
                model.setValue("accountnumber", row.getString("faccountnumber"), rowIndex);
                model.setValue("result", row.getString("fresult"), rowIndex);
                model.setValue("desc", row.getString("fdesc"), rowIndex);
                model.setValue("type", row.getString("ftype"), rowIndex);
            }
        }

        String progress = getPageCache().get("mark");

        // Only the exact value finish ends the run; this class itself writes only start to mark.
        if ("finish".equals(progress)) {

            String acctCheckErrMsg = getPageCache().get("msg");
            // A non-empty msg turns the end into an error notice; otherwise a success notice shows
            // for 5000 ms.
            if (StringUtils.isNotEmpty(acctCheckErrMsg)) {
                getView().showErrorNotification(acctCheckErrMsg);
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                        "AccountAssistVersionControlCheckerPlugin_1",
                        "fi-bd-formplugin", new Object[0]), 5000);
            }

            ProgressBar bar = this.getControl(PROGRESSBARAP);
            // Forces the bar to 100 before stopping it, whatever percent it last showed.
            bar.setPercent(100);
            bar.stop();

            getView().hideLoading();
        } else {

            String results = getView().getPageCache().get("results");
            // While results is absent from the page cache, the loading mask is shown again on each
            // callback.
            if (results == null) {
                showLoading();
            }
        }

    }

    private void showLoading() {
        // The mask text comes from the showLoadingMsg cache key, which the launch sets to null.
        getView().showLoading(new LocaleString(getPageCache().get("showLoadingMsg")));
    }

}
