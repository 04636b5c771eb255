/*
 * Validates bill parameter records before save. Each record is flagged if it may not be modified.
 * A filter is then built from the parameter type number, every filled scope field (cloud, app,
 * entity, org, asset book, depreciation use) and the exclusion of the record's own id. If any
 * other "fa_billparam" row matches, a duplicate is reported. Only when no duplicate is found is
 * the value checked against the 200-character limit.
 */
package kd.fi.bd.opplugin.billparam;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.fa.business.util.BillUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

class FaBillParamSaveOp$1 extends AbstractValidator {
	final FaBillParamSaveOp outer;

	FaBillParamSaveOp$1(FaBillParamSaveOp outer) {
		super();
		this.outer = outer;
	}

	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dataObj = dataEntity.getDataEntity();
			Boolean canModify = dataObj.getBoolean("canmodify");
			// The loop body goes on after this error, so a read-only record can also get a
			// duplicate or length error.
			if (!canModify) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("该参数不可修改。", "FaBillParamSaveOp_1", "fi-bd-opplugin", new Object[0]));
			}

			String bizCloudId = dataObj.getString(BillUtil.dot(new String[]{"bizcloud", "id"}));
			String bizAppId = dataObj.getString(BillUtil.dot(new String[]{"bizapp", "id"}));
			Long billId = dataObj.getLong("id");
			Long orgId = dataObj.getLong(BillUtil.dot(new String[]{"org", "id"}));
			Long assetBookId = dataObj.getLong(BillUtil.dot(new String[]{"assetbook", "id"}));
			Long depreUseId = dataObj.getLong(BillUtil.dot(new String[]{"depreuse", "id"}));
			String entityNumber = dataObj.getString(BillUtil.dot(new String[]{"entity", "number"}));
			String param = dataObj.getDynamicObject("paramtype").getString("number");
			List<QFilter> filterList = new ArrayList<>(6);
			filterList.add(new QFilter("param", "=", param));
			// Empty or zero scope fields add no condition, so they match rows with any value in
			// that column. For example, a record with only org 100 set is compared with every row
			// that has the same param and org 100, whatever their asset book.
			if (StringUtils.isNotEmpty(bizCloudId)) {
				filterList.add(new QFilter("bizcloud", "=", bizCloudId));
			}

			if (StringUtils.isNotEmpty(bizAppId)) {
				filterList.add(new QFilter("bizapp", "=", bizAppId));
			}

			if (StringUtils.isNotEmpty(entityNumber)) {
				filterList.add(new QFilter("entity", "=", entityNumber));
			}

			if (orgId != null && orgId != 0L) {
				filterList.add(new QFilter("org", "=", orgId));
			}

			if (assetBookId != null && assetBookId != 0L) {
				filterList.add(new QFilter("assetbook", "=", assetBookId));
			}

			if (depreUseId != null && depreUseId != 0L) {
				filterList.add(new QFilter("depreuse", "=", depreUseId));
			}

			// With a null or zero id no exclusion is added; otherwise the record's own stored row
			// is not counted as a duplicate.
			if (billId != null && billId != 0L) {
				filterList.add(new QFilter("id", "!=", billId));
			}

			// The list always holds the param filter, so toArray returns an array sized to the
			// list.
			boolean isExist = QueryServiceHelper.exists("fa_billparam", filterList.toArray(new QFilter[1]));
			if (isExist) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("已经存在相同的配置，请修改参数或启用已有配置。", "FaBillParamSaveOp_0", "fi-bd-opplugin", new Object[0]));
			} else if (dataObj.getString("value").length() > 200) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("参数值最多输入“200”个字符。", "FaBillParamSaveOp_2", "fi-bd-opplugin", new Object[0]));
			}
		}

	}
}
