/*
 * Picks the cash flow item use-relation service. It returns a new-model implementation when
 * CashflowItemVersionUtil reports the new model for gl_cashflowitem, and the default one
 * otherwise.
 */
package kd.fi.bd.cashflow;

import kd.fi.bd.business.service.CashflowItemNewModelRelationServiceImpl;
import kd.fi.bd.business.service.CashflowItemUseRelationServiceImpl;
import kd.fi.bd.interfaces.service.ICashflowItemUseRelationService;
import kd.fi.bd.util.CashflowItemVersionUtil;

public class CashflowRelationFactory {

	public static ICashflowItemUseRelationService get() {

		// A new service object is created on every call, so nothing is cached between calls.
		if (CashflowItemVersionUtil.isNewModel("gl_cashflowitem"))
			return new CashflowItemNewModelRelationServiceImpl();

		return new CashflowItemUseRelationServiceImpl();
	}

}
