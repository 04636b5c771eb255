/*
 * Runs an admin page for Elasticsearch text indexes over general-ledger voucher text, and for the
 * CDC task-status records tied to them. A toolbar click first goes through beforeItemClick, which
 * disables the other guarded buttons. It then goes through itemClick, which dispatches to a do*
 * method and re-enables those buttons in a finally block. Most actions read the organisation and
 * date-range inputs, with dates turned into period ids, plus the name of the row selected in the
 * index grid, then call the indexing integrators and append lines to the log grid. Grids are
 * rebuilt by clearing the entry, refilling it in init mode and redrawing it.
 */
package kd.fi.bd.formplugin.cdcservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCTaskTypeEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.es.ElasticSearchHelper;
import kd.fi.bd.indexing.integrator.ESTextIndexGLIntegrator;
import kd.fi.bd.indexing.integrator.GLStatisticIntegrator;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.filter.QFilterBuilder;

public class ESIndexCDCServicePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(ESIndexCDCServicePlugin.class);

    /**
     * Form id, also used as the name of the distributed lock that isBeingUsed probes.
     */
    private static final String EN_FORMID_ESIndexCDCService = "bd_esindexcdcservice";

    private static final String KEY_INFO_TOOLBAR = "advcontoolbarap1";

    private static final String KEY_DOREFRESHING = "dorefreshing";

    private static final String KEY_REGNEWINDEX = "regnewindex";

    private static final String KEY_CREATEINDEX = "createindex";

    private static final String KEY_CLEARINDEXDATA = "clearindexdata";

    private static final String KEY_INDEXENTITY = "indexentity";

    private static final String KEY_L_SELREGNUM = "selregnum";

    private static final String KEY_L_SELINDEXNAME = "selindexname";

    private static final String KEY_L_SELREGSTATUS = "selregstatus";

    private static final String KEY_MULORG = "mulorg";

    private static final String KEY_DATERANGE = "daterange";

    private static final String KEY_INDEXINIT = "indexinit";

    private static final String KEY_INDEXUNINIT = "indexuninit";

    private static final String KEY_GROUPINIT = "groupinit";

    private static final String KEY_GROUPUNINIT = "groupuninit";

    private static final String KEY_ESDATAREINIT = "esdatareinit";

    private static final String KEY_ESDATAINIT = "esdatainit";

    private static final String KEY_TEXT = "text";

    private static final String KEY_SEARCHTEST = "searchtest";

    private static final String KEY_CLEANALL = "cleanall";

    private static final String KEY_SEARCHENTITY = "searchentity";

    private static final String KEY_PROGRESSBAR = "progressbar";

    private static final String KEY_TASK_TOOLBAR = "advcontoolbarap";

    private static final String KEY_ENTRYENTITY = "entryentity";

    private static final String KEY_REFRESH = "entityrefresh";

    private static final String KEY_ENTITYDELETE = "entitydelete";

    /**
     * Column keys of the task-status grid, in the same order as the select list in
     * doRefreshESSyncTaskStatus, because each row is copied by position.
     */
    private static final String[] Table_Header = new String[]{"id", "tasktype", "org", "period", "lastcomptime",
            "transregdt", "instanceid", "last_cdc_id", "last_max_srcid", "last_max_srcentryid", "laststatus"};

    private static final String CACHEKEY_STARTPROPGRESS = "false";

    private static final String CACHEKEY_PROGRESS = "";

    /**
     * Buttons that disabledOperation and enableOperation switch together; the two refresh items
     * are not in this list.
     */
    private static final String[] Button_Disable = {KEY_REGNEWINDEX, KEY_CREATEINDEX, KEY_CLEARINDEXDATA,
            KEY_ENTITYDELETE, KEY_INDEXINIT, KEY_INDEXUNINIT, KEY_GROUPINIT, KEY_GROUPUNINIT};

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

    /**
     * Wires three toolbars to itemClick, the index grid to entryRowClick, the listed buttons to
     * click, and the progress bar to onProgress.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners(KEY_INFO_TOOLBAR, KEY_TASK_TOOLBAR, "toolbarap");

        EntryGrid entryGrid = this.getView().getControl(KEY_INDEXENTITY);
        entryGrid.addRowClickListener(this);

        this.addClickListeners(KEY_INDEXINIT, KEY_INDEXUNINIT, KEY_SEARCHTEST, KEY_CLEANALL, "startout", KEY_ESDATAINIT, KEY_ESDATAREINIT);

        ProgressBar progress = getView().getControl(KEY_PROGRESSBAR);
        progress.addProgressListener(this);
    }

    /**
     * Handles only the search-test and clear-log buttons; every other registered button key falls
     * through to the empty default.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        switch (key) {
            case KEY_SEARCHTEST:
                doESIndexSearchTest();
                break;
            case KEY_CLEANALL:
                doCleanSearchLog();
                break;
            default:
                break;
        }
    }


    /**
     * Disables every guarded button except the one being clicked, so no second operation can start
     * while this one runs; itemClick's finally block turns them back on.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();
        // refresh buttons leave the other operations enabled
        if (!KEY_REFRESH.equals(itemKey) && !KEY_DOREFRESHING.equals(itemKey)) {
            disabledOperation(itemKey);
        }
    }


    /**
     * Any exception from an operation is caught here and only its message is logged. Failures
     * therefore reach the user only through the log grid lines the operation itself wrote, and the
     * buttons are re-enabled either way.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        try{
            switch (itemKey) {
                case KEY_DOREFRESHING:
                    doESIndexInfoRefresh();
                    break;
                // Only re-enables the buttons that beforeItemClick disabled; the finally block
                // repeats the same step.
                case KEY_REGNEWINDEX:
                    enableOperation(itemKey);
                    break;
                case KEY_CREATEINDEX:
                    doESIndexCreate();
                    break;
                case KEY_CLEARINDEXDATA:
                    doESIndexClear();
                    break;
                case KEY_REFRESH:
                    doRefreshESSyncTaskStatus();
                    break;
                case KEY_ENTITYDELETE:
                    doDeleteCDCTaskStatus();
                    break;
                case KEY_INDEXINIT:
                    doESIndexInit();
                    break;
                case KEY_INDEXUNINIT:
                    doESIndexUnInit();
                    break;
                case KEY_GROUPINIT:
                    doGroupIndexCreate();
                    break;
                case KEY_GROUPUNINIT:
                    doGroupIndexDelete();
                    break;
                case KEY_ESDATAREINIT:
                    doESIndexReinit(true);
                    break;
                case KEY_ESDATAINIT:
                    doESIndexReinit(false);
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            logger.error(e.getMessage());
        }finally {
            enableOperation(itemKey);
        }

    }


    /**
     * Runs a full-text query against the selected index, filtered by the chosen organisations and
     * the periods overlapping the date range. It then loads the matching text records so they can
     * be shown in the search grid.
     */
    protected void doESIndexSearchTest() {
        Collection<Long> periodIds = getPeriodIds();
        Collection<Long> orgs = getOrgIds();
        String text = (String) this.getModel().getValue(KEY_TEXT);
        List<Object> queryResult = new ArrayList<>(50);
        // The callback keeps the first value of each hit, read as a Long, as a text record id. The
        // result list is presized for the 50 passed to the query.
        ESTextIndexGLIntegrator.getInstance().queryESGLVoucherIndex(getCurrentSelectedIndexName(),
                text, orgs, periodIds, 50, 1, 1, v->queryResult.add(IDataValueUtil.getLong(v, 0)));

        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData(KEY_SEARCHENTITY);
        model.clearNoDataRow();
        // The grid rows come back ordered by id, not in the order the search returned them.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", queryResult)};
        try (DataSet bd_regtextinfo = QueryServiceHelper.queryDataSet("kd.fi.bd.formplugin.cdcservice.ESIndexCDCServicePlugin.doESIndexSearchTest",
                "bd_regtextinfo", "id, orgid, period, regtext", qFilters, "id")) {
            for (Row row : bd_regtextinfo) {
                int rowIndex = model.createNewEntryRow(KEY_SEARCHENTITY);
                model.setValue("textid", row.get(0), rowIndex);
                model.setValue("orgid", row.get(1), rowIndex);
                model.setValue("periodid", row.get(2), rowIndex);
                model.setValue("textvalue", row.get(3), rowIndex);
            }
        }
        model.endInit();
        this.getView().updateView(KEY_SEARCHENTITY);
    }


    /**
     * Empties the log grid; nothing else on the page is touched.
     */
    private void doCleanSearchLog() {
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("logentity");
        model.endInit();
        this.getView().updateView("logentity");
    }


    /**
     * Appends one timestamped line to the log grid, redraws it, and moves focus to the new row.
     * Each operation calls this before and after its work.
     */
    private void createLog(String message) {
        IDataModel model = this.getModel();
        model.beginInit();
        int newEntryRow = model.createNewEntryRow("logentity");
        model.setValue("logtime", new Date(), newEntryRow);
        model.setValue("loginfo", message, newEntryRow);
        model.endInit();
        this.getView().updateView("logentity");

        EntryGrid logentity = getView().getControl("logentity");
        logentity.focusCell(newEntryRow, "logtime");
    }


    /**
     * Builds the organisation-period dimension groups from vouchers. A null org or period filter
     * means the user left that input empty.
     */
    private void doGroupIndexCreate() {
        createLog("The group index initialization method starts to execute ...");
        Collection<Long>[] orgPeriods = getPageInputOrgPeriodFilterValues();
        GLStatisticIntegrator.initOrgPeriodDimGroupFromGLVoucher(orgPeriods[0], orgPeriods[1]);
        createLog("The group index initialization method is completed !");
    }


    private void doGroupIndexDelete() {
        createLog("The group index uninit method starts to execute ...");
        Collection<Long>[] orgPeriods = getPageInputOrgPeriodFilterValues();
        GLStatisticIntegrator.deleteOrgPeriodDimGroup(orgPeriods[0], orgPeriods[1]);
        createLog("The group index uninit method is completed !");
    }


    /**
     * Shows the name, registration status and registration number of the clicked index-grid row in
     * the three labels, then redraws their panel. Clicks on other grids are ignored.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);

        EntryGrid source = (EntryGrid) evt.getSource();
        String key = source.getKey();
        int row = evt.getRow();
        if (KEY_INDEXENTITY.equals(key)) {
            // Fetching the range row to row + 1 returns just the clicked row, hence index 0 below.
            DynamicObject[] entryEntity = this.getModel().getEntryEntity(KEY_INDEXENTITY, row, row + 1);
            String esindexname = (String) entryEntity[0].get("esindexname");
            String regstatus = (String) entryEntity[0].get("regstatus");
            String regnum = (String) entryEntity[0].get("regnum");

            Label selindexname = this.getView().getControl(KEY_L_SELINDEXNAME);
            selindexname.setText(esindexname);
            Label selregstatus = this.getView().getControl(KEY_L_SELREGSTATUS);
            selregstatus.setText(regstatus);
            Label selregnum = this.getView().getControl(KEY_L_SELREGNUM);
            selregnum.setText(regnum);

            this.getView().updateView("flexpanelap1");
        }
    }


    /**
     * refresh ES index information to page
     */
    private void doESIndexInfoRefresh() {
        createLog("ES index base info refreshing ...");
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData(KEY_INDEXENTITY);
        Map<String, String> indexList = ElasticSearchHelper.getRegisteredESIndexesInfo("bd_regtextinfo");
        for (Map.Entry<String, String> en : indexList.entrySet()) {
            int rowIndex = model.createNewEntryRow(KEY_INDEXENTITY);
            String esindexName = en.getKey();
            Integer esIndexRegNum = ESTextIndexGLIntegrator.getInstance()
                    .getRegisterESIndexSeqNum(esindexName);
            model.setValue("esindexname", esindexName, rowIndex);
            // An index counts as registered exactly when the integrator returns a sequence number
            // for it. The number itself, which may be null, goes into regnum.
            model.setValue("regstatus", esIndexRegNum != null, rowIndex);
            model.setValue("regnum", esIndexRegNum, rowIndex);
            boolean indexExist;
            // Any error while checking existence is shown as "not existing", so one unreachable
            // index does not abort the whole refresh.
            try {
                indexExist = ElasticSearchHelper.isIndexExist(en.getKey());
            } catch (Exception ex) {
                indexExist = false;
            }
            model.setValue("isexisted", indexExist, rowIndex);
            model.setValue("connectinfo", en.getValue(), rowIndex);
        }

        model.endInit();
        this.getView().updateView(KEY_INDEXENTITY);
        createLog("ES index base info was refreshed !!!");
    }


    /**
     * Returns {orgIds, periodIds} from the page inputs. An empty collection is replaced by null.
     * For example, with no organisation chosen and a range covering March, the result is {null,
     * [March period id]}. Callers pass these straight to the integrators.
     */
    protected Collection<Long>[] getPageInputOrgPeriodFilterValues() {
        DateRangeEdit control = this.getView().getControl(KEY_DATERANGE);
        Date datestart = (Date) this.getModel().getValue(control.getStartDateFieldKey());
        Date dateend = (Date) this.getModel().getValue(control.getEndDateFieldKey());
        Collection<Long>[] result = new Collection[2];
        result[0] = ((DynamicObjectCollection) this.getModel().getValue(KEY_MULORG)).stream()
                .map(x -> (Long) x.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        result[1] = convertDateRangeToPeriodIds(datestart, dateend);
        for (int i = 0; i < result.length; i++) {
            if (result[i] != null && result[i].isEmpty()) {
                result[i] = null;
            }
        }
        return result;
    }


    /**
     * Registers the voucher-description index under the selected name without loading any data.
     */
    protected void doESIndexCreate() {
        createLog("The index create method starts to execute ...");
        ESTextIndexGLIntegrator.getInstance().registerGLVoucherDescriptionESIndex(getCurrentSelectedIndexName());
        createLog("The index create method is completed !");
    }


    /**
     * Runs the initial data load for the selected index. On failure the progress cache is reset
     * and the buttons re-enabled before the exception is rethrown; itemClick then catches and logs
     * it.
     */
    protected void doESIndexInit() {
        createLog("The es index initialization method starts to execute ...");
        Collection<Long>[] orgPeriods = getPageInputOrgPeriodFilterValues();
        try {
            start();
            doInitializeESIndexData(getCurrentSelectedIndexName(), orgPeriods[0], orgPeriods[1]);
        } catch (Exception e) {
            stop();
            createLog("The es index initialization method failed !");
            throw new RuntimeException(e);
        }
        createLog("The es index initialization method is completed !");
    }


    /**
     * Same flow as doESIndexInit. redo comes from which button was clicked: esdatareinit passes
     * true and esdatainit false.
     */
    protected void doESIndexReinit(boolean redo) {
        createLog("The es index reinitialization method starts to execute ...");
        Collection<Long>[] orgPeriods = getPageInputOrgPeriodFilterValues();
        try {
            start();
            doReinitializeESIndexData(getCurrentSelectedIndexName(), orgPeriods[0], orgPeriods[1], redo);
        } catch (Exception e) {
            stop();
            createLog("The es index reinitialization method failed !");
            throw new RuntimeException(e);
        }
        createLog("The es index reinitialization method is completed !");
    }


    /**
     * Deletes the registered text data for the chosen organisations and periods. It does not use
     * the selected index row.
     */
    protected void doESIndexUnInit() {
        createLog("The es index uninit method starts to execute ...");
        Collection<Long>[] orgPeriods = getPageInputOrgPeriodFilterValues();
        ESTextIndexGLIntegrator.deleteRegText(orgPeriods[0], orgPeriods[1]);
        createLog("The es index uninit method is completed !");
    }


    /**
     * Selects every period that overlaps the range, that is, begins on or before endDate and ends
     * on or after startDate. For example, a range of 15 March to 10 April returns both the March
     * and the April period. A -1 limit asks for all matches, and the set drops duplicate ids.
     */
    private Collection<Long> convertDateRangeToPeriodIds(Date startDate, Date endDate) {
        QFilterBuilder builder = new QFilterBuilder();
        builder.add("begindate", "<=", endDate).add("enddate", ">=", startDate);
        return QueryServiceHelper.queryPrimaryKeys("bd_period",
                builder.toArray(new QFilter[0]),null, -1)
                .stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
    }


    private void doInitializeESIndexData(String esIndexName, Collection<Long> orgIds, Collection<Long> periodIds) throws Exception {
        // Registration returns the index number the processing task needs. It runs before each
        // load, so an unregistered name is registered first.
        int esIndex = ESTextIndexGLIntegrator.getInstance().registerGLVoucherDescriptionESIndex(esIndexName);
        ESTextIndexGLIntegrator.getInstance().startGLVoucherTextProcessTask(
                0, getView().getPageId(), esIndex, orgIds, periodIds);
        System.out.printf("doInitializeESIndexData Completed! index=%s, orgs=%s, period=%s%n",
                esIndexName, orgIds, periodIds);
    }


    void doReinitializeESIndexData(String esIndexName, Collection<Long> orgIds, Collection<Long> periodIds, boolean redo) throws Exception {
        int esIndex = ESTextIndexGLIntegrator.getInstance().registerGLVoucherDescriptionESIndex(esIndexName);
        // With redo, all stored status records of the BD_REGTEXT_INIT task type are removed first,
        // for every organisation and period, not only the selected ones.
        if(redo) {
            CDCDBServiceHelper.deleteAllTaskStatus(
                    CDCTaskTypeEnum.BD_REGTEXT_INIT.getCode());
        }
        // Task type 2 here, against 0 in doInitializeESIndexData; the page id is passed along with
        // the index number and filters.
        ESTextIndexGLIntegrator.getInstance().startGLVoucherTextProcessTask(
                2, getView().getPageId(), esIndex, orgIds, periodIds);
        System.out.printf("doReinitializeESIndexData Completed! index=%s, orgs=%s, period=%s%n",
                esIndexName, orgIds, periodIds);
    }


    /**
     * Reloads the task-status grid with records of task type 0, newest completion time first, then
     * by organisation and period.
     */
    protected void doRefreshESSyncTaskStatus() {
        createLog("The method of Refresh the ES synchronization task state starts to execute ...");
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData(KEY_ENTRYENTITY);

        QFilterBuilder filterBuilder = new QFilterBuilder().addEqual("tasktype", 0);
        model.clearNoDataRow();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.fi.bd.formplugin.cdcservice.ESIndexCDCServicePlugin.doRefreshESSyncTaskStatus", "bd_cdc_taskstatus",
                "id,tasktype,org,period,lastcomptime,transregdt,instanceid,last_cdc_id,last_max_srcid,last_max_srcentryid,laststatus",
                filterBuilder.toArray(new QFilter[0]), "lastcomptime desc, org, period")){
            if(dataSet != null){
                while (dataSet.hasNext()){
                    Row dataRow = dataSet.next();
                    int rowIndex = model.createNewEntryRow(KEY_ENTRYENTITY);
                    int i = 0;
                    // Copies values by position, so Table_Header must list the columns in the same
                    // order as the select string above.
                    for(String t:Table_Header){
                        model.setValue(t, dataRow.get(i++), rowIndex);
                    }
                }
            }
        }

        model.endInit();
        this.getView().updateView(KEY_ENTRYENTITY);
        createLog("The method of Refresh the ES synchronization task state is completed !");
    }


    /**
     * Uses the first selected row of the index grid. With no selection, selectRows[0] throws
     * ArrayIndexOutOfBoundsException, which itemClick catches and logs.
     */
    private String getCurrentSelectedIndexName() {
        EntryGrid indexEntity = this.getView().getControl(KEY_INDEXENTITY);
        int[] selectRows = indexEntity.getSelectRows();

        DynamicObjectCollection indexentity = this.getModel().getEntryEntity(KEY_INDEXENTITY);
        DynamicObject dynamicObject = indexentity.get(selectRows[0]);
        final String indexName = (String) dynamicObject.get("esindexname");
        return indexName;
    }


    protected void doESIndexCheck() {
        String indexName = getCurrentSelectedIndexName();
        if (!ExIndexConstant.isESIndexRegisteredOnSystemProperty(indexName)) {
            throw new KDBizException("The ES index information has not been registered in MC yet. ");
        }
    }


    protected void doESIndexClear() {
        ESTextIndexGLIntegrator.getInstance().clearESIndexAllData(getCurrentSelectedIndexName());
    }


    /**
     * Deletes the task-status records whose ids are in the selected grid rows, then reloads the
     * grid so it matches the stored data.
     */
    private void doDeleteCDCTaskStatus() {
        createLog("The method of delete the ES synchronization task state starts to execute ...");
        EntryGrid control = this.getView().getControl(KEY_ENTRYENTITY);
        int[] selectRows = control.getSelectRows();
        IDataModel model = this.getModel();
        Long[] idS = new Long[selectRows.length];
        for(int i=0;i<selectRows.length;i++){
            idS[i] = IDataValueUtil.getLong(model.getEntryRowEntity(KEY_ENTRYENTITY, selectRows[i]).get("id"));
        }
        QFilterBuilder filterBuilder = new QFilterBuilder();
        filterBuilder.addIn("id", idS);
        BusinessDataWriter.delete("bd_cdc_taskstatus", filterBuilder.toArray(new QFilter[0]));
        doRefreshESSyncTaskStatus();
        createLog("The method of delete the ES synchronization task state is completed !");
    }


    /**
     * If another holder has the page's distributed lock, opens the bd_eics_form dialog modally and
     * passes it today's date, the period ids and the organisation ids. It then disables every
     * guarded button.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if (isBeingUsed()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bd_eics_form");
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("starttime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            customParams.put("periodIds", getPeriodIds());
            customParams.put("orgIds", getOrgIds());
            showParameter.setCustomParams(customParams);

            // An empty key matches no button, so all guarded buttons are disabled.
            disabledOperation("");

            this.getView().showForm(showParameter);
        }
    }


    /**
     * Fills both the index grid and the task-status grid when the page's data is first created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        doESIndexInfoRefresh();
        doRefreshESSyncTaskStatus();
    }


    /**
     * Reports progress from the page cache keys "progress" and "text". Integer.parseInt requires
     * the cached progress to be a decimal integer string.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String s = getPageCache().get("progress");
        int progress = Integer.parseInt(s);
        progressEvent.setProgress(progress);
        String text = getPageCache().get("text");
        progressEvent.setText(text);
    }


    /**
     * Resets the progress bar to zero, marks the run as started in the page cache, and writes a
     * start note to processinfo before a load task begins.
     */
    private void start() {
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        progressBar.setPercent(0,"start execute...");

        getPageCache().put(CACHEKEY_STARTPROPGRESS, "true");
        getPageCache().put(CACHEKEY_PROGRESS, "0");
        getModel().setValue("processinfo", "task start");
    }


    /**
     * Converts the page's date range into the ids of the periods that overlap it.
     */
    private Collection<Long> getPeriodIds() {
        DateRangeEdit control = this.getView().getControl(KEY_DATERANGE);
        Date datestart = (Date) this.getModel().getValue(control.getStartDateFieldKey());
        Date dateend = (Date) this.getModel().getValue(control.getEndDateFieldKey());

        return convertDateRangeToPeriodIds(datestart, dateend);
    }


    /**
     * Collects the primary keys of the selected organisations, keeping the selection order.
     */
    private Collection<Long> getOrgIds() {
        DynamicObjectCollection mulorg = (DynamicObjectCollection) this.getModel().getValue(KEY_MULORG);
        Collection<Long> orgs = new LinkedList<>();
        for(DynamicObject row:mulorg){
            orgs.add((Long) row.getDynamicObject("fbasedataid").getPkValue());
        }

        return orgs;
    }


    /**
     * Clears the run markers written by start() and re-enables every guarded button.
     */
    private void stop() {
        getPageCache().put(CACHEKEY_STARTPROPGRESS, "false");
        getPageCache().put(CACHEKEY_PROGRESS, "");

        enableOperation("");
    }


    /**
     * For each guarded button other than current, disables it and sends a metadata update with
     * "vi" set to "0". Passing an empty string disables all of them.
     */
    private void disabledOperation(String current) {
        HashMap<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("vi", "0");

        for (String b : Button_Disable) {
            if (!current.equals(b)) {
                this.getView().setEnable(false, b);
                this.getView().updateControlMetadata(b, fieldMap);
            }
        }
    }


    /**
     * Mirror of disabledOperation: enables each guarded button other than current and sends "vi"
     * set to "1".
     */
    private void enableOperation(String current) {
        HashMap<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("vi", "1");

        for (String b : Button_Disable) {
            if (!current.equals(b)) {
                this.getView().setEnable(true, b);
                this.getView().updateControlMetadata(b, fieldMap);
            }
        }
    }


    /**
     * Returns true when the lock cannot be taken right now, meaning another holder has it. When
     * the lock is free it is taken and released at once, so the check itself never keeps it.
     */
    private boolean isBeingUsed() {
        try (DLock lock = DLock.create(EN_FORMID_ESIndexCDCService).fastMode()) {
            if (lock.tryLock()) {
                lock.unlock();
                return false;
            }

            return true;
        }
    }


    private void doWaitForUnLock() {
        start();
        logger.info("Waiting Unlock " + EN_FORMID_ESIndexCDCService);
    }


    private void doForcibleUnlocking() {
        try (DLock lock = DLock.create(EN_FORMID_ESIndexCDCService).fastMode()) {
            lock.unlock();
        }
        logger.info("Force Unlock " + EN_FORMID_ESIndexCDCService);
        enableOperation("");
    }
}
