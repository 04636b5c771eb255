/*
 * Edits a combination of descriptive dimensions held in the entry rows. The F7 picker on each row
 * hides dimensions already chosen in other rows, disabled ones, and those outside the allowed
 * dimension type and control strategy. Saving a record that is already in the database first
 * compares its entry with the stored copy. If rows were added, the save is cancelled and a
 * confirmation is shown, and only a Yes answer saves, under a distributed lock keyed by the sorted
 * dimension fields.
 */
package kd.fi.bd.formplugin.descasstacttype;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IDescAsstactTypeGroupService;
import kd.fi.bd.util.FibdApp;

public class DescAsstactTyeGroupEdit extends AbstractBillPlugIn implements ClickListener {
   /**
    * Has the same value as the callback id literal that beforeClick registers and confirmCallBack
    * matches.
    */
   private static final String IS_ADD_DESCASSTACTTYPE = "is_add_descasstacttype";
   private static final String ENTITY = "bd_desc_flexes";
   public void registerListener(EventObject e) {
      super.registerListener(e);
      this.addClickListeners(new String[]{"btnflex"});
      this.addClickListeners(new String[]{"button_save", "cancel"});
      BasedataEdit asstactitem = (BasedataEdit) this.getView().getControl("descasstype");
      asstactitem.addBeforeF7SelectListener((select) -> {
         // 排除分录中已选择的维度
         ArrayList<Object> ffList = new ArrayList<>();
         // Rows whose dimension is still empty are skipped, so an empty entry yields an empty
         // exclusion list.
         DynamicObjectCollection dync = this.getModel().getDataEntity(true).getDynamicObjectCollection("entry");
         for(DynamicObject item: dync){
            DynamicObject filterParam = item.getDynamicObject("descasstype");
            if(filterParam != null){
               ffList.add(filterParam.getString("flexfield"));
            }
         }
         QFilter f = new QFilter("flexfield", "not in", ffList);
         List<QFilter> filters = new ArrayList<>();
         filters.add(f);
         // The filter list is replaced here first, and the enable and group conditions are
         // appended afterwards so this replacement does not overwrite them.
         this.setFilterParam(select, filters);
         //选择辅助资料项
         ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
         QFilter qenable = new QFilter("enable", "=", '1');
         List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
         qFilters.add(qenable);
         assgrpFilter(qFilters);
         showParam.setCustomParam("isCustom", Boolean.TRUE);
      });
   }

   public void beforeClick(BeforeClickEvent evt) {
      super.beforeClick(evt);
      Control source = (Control)evt.getSource();
      // Only the save button is intercepted, and the cancel button registered alongside it gets no
      // handling here.
      if (source.getKey().equals("button_save")) {
         DynamicObject descAssGrpDy = this.getModel().getDataEntity(true);
         boolean fromDatabase = descAssGrpDy.getDataEntityState().getFromDatabase();
         // New records skip the check because there is no stored entry to compare against.
         if (fromDatabase) {
            long descAssGrpId = descAssGrpDy.getLong("id");
            DynamicObject dbDescAssGrpDy = BusinessDataServiceHelper.loadSingle(descAssGrpId, "bd_desc_flexes");
            DynamicObjectCollection entry = descAssGrpDy.getDynamicObjectCollection("entry");
            DynamicObjectCollection dbEntry = dbDescAssGrpDy.getDynamicObjectCollection("entry");
            IDescAsstactTypeGroupService groupService = (IDescAsstactTypeGroupService) BDGLServiceFactory.getService(IDescAsstactTypeGroupService.class);
            if (groupService.isAddEntry(entry, dbEntry)) {
               String message = ResManager.loadKDString("“维度组合”可能已被“凭证”引用，新增“说明性维度”可能导致历史数据发生变化，是否继续？", "DescAsstactTyeGroupEdit_0", FibdApp.instance.formpluginModule(), new Object[0]);
               this.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener("is_add_descasstacttype", this));
               // Cancelling stops this click's save, and the save is retried from confirmCallBack
               // only on a Yes answer.
               evt.setCancel(true);
               return;
            }
         }
      }
   }

   public void confirmCallBack(MessageBoxClosedEvent evt) {
      super.confirmCallBack(evt);
      String callBackId = evt.getCallBackId();
      MessageBoxResult result = evt.getResult();
      // Any other answer leaves the form unsaved with its edits still in place.
      if ("is_add_descasstacttype".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
         DynamicObject dataEntity = this.getModel().getDataEntity(true);
         DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection("entry");
         String key = this.getKey(dynamicObjects);
         String preKey = "fi/bd/savedescassgroup/" + key;
         // The lock key is the sorted field list, so two sessions saving the same combination
         // compete for one lock. Try-with-resources releases the lock after the save, and a failed
         // tryLock shows a tip and saves nothing.
         try (DLock lock = DLock.create(preKey).fastMode()) {
            if (lock.tryLock()) {
               OperateOption operateOption = OperateOption.create();
               this.getView().invokeOperation("save", operateOption);
            } else {
               this.getView().showTipNotification(ResManager.loadKDString("正在操作相同的组合，请稍后再试。", "DescAsstactTyeGroupEdit_2", FibdApp.instance.formpluginModule(), new Object[0]));
            }
         }
      }

   }

   private void setFilterParam(BeforeF7SelectEvent e, List<QFilter> f) {
      ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
      ListFilterParameter filterParam = showParam.getListFilterParameter();
      filterParam.setQFilters(f);
   }

   private String getKey(DynamicObjectCollection dynamicObjects) {
      // Example: rows with flexfields f2 and f1 plus one row with no dimension give the key f1,f2,
      // so row order does not change the key.
      List<String> flexFields = (List)dynamicObjects.stream().filter((x) -> {
         return !Objects.isNull(x.getDynamicObject("descasstype"));
      }).map((x) -> {
         return x.getDynamicObject("descasstype").getString("flexfield");
      }).collect(Collectors.toList());
      flexFields.sort((x, y) -> {
         return x.compareTo(y);
      });
      return String.join(",", flexFields);
   }


   /**
    * 追加维度类型与控制策略过滤条件
    * @param filters 默认过滤条件
    */
   public static void assgrpFilter(List<QFilter> filters) {
      // 限定维度类型
      filters.add(new QFilter("flexid", "=", 101));
      // 取出创建组织条件，改为按上级组织过滤
      Iterator<QFilter> filterIter = filters.iterator();
      // Stays 0 when no createorg.id filter is present. If several are present, every one is
      // removed and the last one's value is used.
      Long orgId = 0L;
      while (filterIter.hasNext()) {
         QFilter qFilter = filterIter.next();
         if ("createorg.id".equals(qFilter.getProperty())) {
            // The value is read through toString, so it must print as a plain number for
            // Long.valueOf to parse.
            orgId = Long.valueOf(qFilter.getValue().toString());
            filterIter.remove();
         }
      }
      // 查询创建组织的所有上级组织
      List<Long> orgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgId);
      // 控制策略为5的全部显示
      QFilter allCtrl = new QFilter("ctrlstrategy", "=", "5");
      // With no superior organizations, only strategy 5 records stay visible.
      if (orgIds != null && !orgIds.isEmpty()) {
         // 控制策略为6的仅显示上级组织创建的
         QFilter orgFilter = new QFilter("createorg.id", "in", orgIds).and(new QFilter("ctrlstrategy", "=", "6"));
         filters.add(allCtrl.or(orgFilter));
      } else {
         filters.add(allCtrl);
      }
   }

}
