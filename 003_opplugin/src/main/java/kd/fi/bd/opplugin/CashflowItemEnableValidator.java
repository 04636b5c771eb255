/*
 * Checks a batch of cash flow items being enabled and blocks any item whose parent, or whose
 * same-numbered item in the first superior organization, is still disabled and outside the batch.
 * validate first loads, per item, the current-version parent seen by the use organization and the
 * disabled superior-org item, recording both in id maps. It then keeps only those not in the batch
 * and reports at most one error per still-disabled item, unless extracted finds an ancestor in the
 * batch that covers it.
 */
package kd.fi.bd.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;

/**
 * 启用现金流量项目的校验
 */
public class CashflowItemEnableValidator extends AbstractValidator {

	public void validate() {
		// The use organization comes from the operation option "useorg"; Long.parseLong throws if
		// the option is absent or not numeric.
		long useOrgId=Long.parseLong(getOption().getVariableValue("useorg"));//使用组织
		Set<Long> diffpIds = new HashSet<>();
		Set<Long>parentIdSet = new HashSet<>();
		Map<Long,DynamicObject> idToParentMap = new HashMap<>();
		Map<Long,DynamicObject> idToorgItem = new HashMap<>();
		Map<Long,Long> idToPidMap = new HashMap<>();
		Map<Long,Long> idToPorgItemMap = new HashMap<>();
		Map<Long,DynamicObject> acctsMap = BDUtil.getDynamicDatas(dataEntities);//本次修改的BOS实体的Map
		Set<Long> thisObjIds = new HashSet<>(acctsMap.size());//本次修改的BOS实体的ID
		for (DynamicObject obj : acctsMap.values()){
			long itemId = obj.getLong("id");
			thisObjIds.add(itemId);
			//获取父项
			DynamicObject parentObj = getParent(obj,useOrgId);
			// Only a parent whose enable is the string "0" is recorded, so an enabled or missing
			// parent leaves no entry in idToPidMap.
			if (parentObj != null && "0".equals(parentObj.getString("enable"))){
				long pid = parentObj.getLong("id");
				parentIdSet.add(pid);
				idToParentMap.put(pid,parentObj);
				idToPidMap.put(itemId,pid);
			}
			//获取上级组织同编码
			DynamicObject superiorObj = querySuperiorItem(obj);
			if (superiorObj != null) {
				long pid=superiorObj.getLong("id");
				parentIdSet.add(pid);
				idToorgItem.put(pid,superiorObj);
				idToPorgItemMap.put(itemId,pid);
			}
		}
		// diffpIds keeps the recorded parents and superior-org items that are not themselves in
		// this batch; when it is empty no error can be raised and the second pass is skipped.
		if (parentIdSet.size()>0) {
			for (Long parentId : parentIdSet){
				if (!thisObjIds.contains(parentId)){
					diffpIds.add(parentId);
				}
			}
		}
		if (!diffpIds.isEmpty()){
			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject item = entity.getDataEntity();
				long itemId = item.getLong("id");
				//父项是否已经勾选
				boolean isSelected = extracted(acctsMap,item);
				// Items that are already enabled, or covered by an ancestor selected in this
				// batch, are never reported.
				if (!isSelected && "0".equals(entity.getDataEntity().getString("enable"))) {
					Long pid=idToPidMap.get(itemId);
					// A disabled parent in this batch is enabled with the item, so the first one
					// outside the batch up the chain is the one that blocks.
					while (thisObjIds.contains(pid) && idToPidMap.containsKey(pid)) {
						pid=idToPidMap.get(pid);
					}
					if (idToParentMap.get(pid)!=null && diffpIds.contains(pid)){
						String pnumber = idToParentMap.get(pid).getString("number");
						this.addErrorMessage(entity,
								String.format(ResManager.loadKDString("有未启用的上级现金流量项目“%s”，请先启用该项目。",
										"CashflowItemEnableValidator_1", "fi-bd-opplugin"), pnumber));
					} else {
						// With no blocking parent the superior organization's same-number item is
						// reported instead, so the parent message takes precedence and each item
						// gets at most one error.
						pid=idToPorgItemMap.get(itemId);
						if (idToorgItem.get(pid)!=null){
							String pnumber = idToorgItem.get(pid).getString("number");
							this.addErrorMessage(entity,
									String.format(ResManager.loadKDString("上级组织有未启用现金流量项目“%s”，请先启用该项目。",
											"CashflowItemEnableValidator_2", "fi-bd-opplugin"), pnumber));
						}
					}
				}
			}
		}
	}

	/**
	 根据父编码获取父项对象
	 */
	private DynamicObject getParent(DynamicObject item,long useOrgId) {
		if (item.getDynamicObject("parent") == null)
			return null;
		// The parent is matched by number rather than id, within the base data visible to useOrgId
		// and the version whose end date equals CashflowItemVersionUtil.getEndDate(), giving the
		// current version of that number.
		String pnumber = item.getDynamicObject("parent").getString("number");
		QFilter fnumber = new QFilter("number", "=", pnumber);
		QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem",useOrgId);
		QFilter fDate = new QFilter("enddate","=",CashflowItemVersionUtil.getEndDate());
		QFilter allFilter = fnumber.and(baseFilter).and(fDate);
		return BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",allFilter.toArray());
	}

	/**
	 * Walks up the stored parent chain, loading one parent per level, and returns true when the
	 * parent is in itemMap and is a root, or when the parent's enable flag is true and the
	 * grandparent is in itemMap. For C under B under root A, with A in the batch, checking C
	 * recurses to B, whose parent A is a root in the batch, so it returns true. Reaching parent_id
	 * 0 without a match returns false.
	 */
	private Boolean extracted(Map<Long, DynamicObject> itemMap, DynamicObject itemObj) {
		long parentId = itemObj.getLong("parent_id");
		if (parentId != 0) {
			DynamicObject parentDy = BusinessDataServiceHelper.loadSingle(parentId,"gl_cashflowitem");
			if (itemMap.containsKey(parentId) && 0 == parentDy.getLong("parent_id")) {
				return true;
			}
			boolean isParentDisable = parentDy.getBoolean("enable");
			boolean isParentToParentSelected = itemMap.containsKey(parentDy.getLong("parent_id"));
			if (isParentDisable && isParentToParentSelected) {
				return true;
			}
			return extracted(itemMap, parentDy);
		} else {
			return false;
		}
	}

	private DynamicObject querySuperiorItem(DynamicObject item) {
		// 所有上级组织
        List<Long> superiorItem = OrgUnitServiceHelper.getSuperiorOrgs("10",item.getLong("createorg_id"));
        // The lookup is skipped when there is no superior organization, including the
        // single-element list holding 0; otherwise only the first returned organization is
        // searched.
        if (superiorItem != null && superiorItem.size() != 0 &&
                (superiorItem.size() != 1 || superiorItem.get(0) != 0)) {
			QFilter orgFilter=BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem",superiorItem.get(0));
	            // 获取上级组织的相同编码项
			QFilter numberFilter= new QFilter("number", "=", item.getString("number"));
			QFilter endDateFilter = new QFilter("enddate","=",CashflowItemVersionUtil.getEndDate());
			// Only a disabled item counts here, so an enabled superior item yields null and raises
			// nothing.
			QFilter statusFilter = new QFilter("enable", "=", "0");
			return BusinessDataServiceHelper.loadSingle("gl_cashflowitem", "id,number,longnumber", new QFilter[]{orgFilter,numberFilter,endDateFilter,statusFilter});
		}
		return null;
	}
}
