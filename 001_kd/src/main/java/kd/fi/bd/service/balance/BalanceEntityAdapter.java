/*
 * Chooses the balance entity a query reads: gl_acctbalance when the account-query option is on and
 * neither the select string nor any filter mentions assgrp, otherwise gl_balance.
 */
package kd.fi.bd.service.balance;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.common.BillParamService;

public class BalanceEntityAdapter {

	public BalanceEntityAdapter() {
	}

	public static String getBalanceEntity(String selectFieldsStr, QFilter[] filters) {
		String balanceEntity = "gl_balance";
		if (isEnableQueryAcctBalEntity(selectFieldsStr, filters)) {
			balanceEntity = "gl_acctbalance";
		}
		return balanceEntity;
	}

	public static boolean isEnableQueryAcctBalEntity(String selectStr, QFilter[] filters) {
		if (!BillParamService.getEnableAcctQuery()) {
			return false;
		}
		boolean containsAssgrp = false;
		// A plain substring test on the select text and on each non-null filter's property, so any
		// field whose name contains assgrp forces gl_balance.
		if ((StringUtils.isNotEmpty(selectStr) && selectStr.contains("assgrp"))
				|| (filters != null && Arrays.stream(filters).filter(Objects::nonNull)
						.anyMatch(x -> x.getProperty().contains("assgrp")))) {
			containsAssgrp = true;
		}
		return !containsAssgrp;
	}
}
