/*
 * Save operation for fa_billparam that adds one validator, built with this plugin, to the
 * operation.
 */
package kd.fi.bd.opplugin.billparam;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * fa_billparam 保存操作
 */
public class FaBillParamSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FaBillParamSaveOp$1(this));
	}
}
