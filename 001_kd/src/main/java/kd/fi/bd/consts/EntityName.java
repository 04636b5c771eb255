/*
 * Collects entity keys as string constants so that metadata, query and cache calls name entities
 * in one place; OperationLog queries ACCOUNTVIEW and MeasureUnit loads BD_MEASUREUNIT from cache.
 */
package kd.fi.bd.consts;

public final class EntityName {
	/**
	 * OperationLog.toDynamicObject queries this entity for id, number and fullname to fill its
	 * entry rows.
	 */
	public static final String ACCOUNTVIEW = "bd_accountview";
	public static final String ACCOUNTTABLE = "bd_accounttable";
	/**
	 * BD_ACCOUNTTYPE holds the same key, so a change to the key must be made in both.
	 */
	public static final String ACCOUNTTYPE = "bd_accounttype";
	public static final String PRESETCASHFLOW = "gl_presetcashflowitem";
	/**
	 * Same key as Period.ENTITY.
	 */
	public static final String PERIOUD = "bd_period";
	public static final String PERIOUDOUTLINE = "bd_periodoutline_tree";
	public static final String VOUCHER = "gl_voucher";
	/**
	 * Same key as InitBalance.ENTITY.
	 */
	public static final String INITBALANCE = "gl_initbalance";
	/**
	 * GL_ACCOUNTBOOK holds the same key and code may refer to either name, so keep the two equal.
	 */
	public static final String ACCOUNTBOOK = "gl_accountbook";
	public static final String CASHFLOWITEM = "gl_cashflowitem";
	/** 科目映射*/
	public static final String BD_ACCOUNT_MAPPING = "bd_accountmapping";
	public static final String BD_ACCOUNT_TABLE_REF = "bd_accounttableref";
	public static final String GL_ACCOUNTBOOK = "gl_accountbook";

	public static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
	public static final String BOS_ORG = "bos_org";
	/** 核算项目 */
	public static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

	public static final String BD_ACCOUNTTYPE = "bd_accounttype";
	public static final String GL_ASSIST = "gl_assist";

	/**
	 * MeasureUnit.matchGroup loads single units from this entity by id, reading only their group
	 * field.
	 */
	public static final String BD_MEASUREUNIT = "bd_measureunits";

	// 关系类型
	public static final String GL_VOUCHER_REF = "gl_voucher_ref";
	/** 初始化金额表 */
	public static final String GL_BALANCE = "gl_balance";
	/** 金额表历次修改记录表. */
	public static final String GL_BALANCE_LOG = "gl_balance_log";
	/** 会计体系 */
	public static final String BD_ACCOUNTING_SYS = "bd_accountingsys";
	// 多币种配置
	public static final String BD_MUL_CUR_CONFIG = "bd_mulcurconfig";
	/** 期初现金流数据表 */
	public static final String GL_INIT_CASHFLOW = "gl_initcashflow";
	/** 期初往来余额数据表 */
	public static final String GL_INIT_ACCCURRENT = "gl_initacccurrent";
	public static final String GL_RECI_INTI_STATE = "gl_reci_init_state";
	public static final String BOS_ORG_STRUCTURE = "bos_org_structure";
	
	
	/**
	 * 会计体系查看表
	 */
	public static final String BD_ACCOUNTINGSYS_VIEW = "bd_accountingsysviewsch";
	/** 临时凭证索引 */
	public static final String GL_TEMP_VOUCHER_INDEX = "gl_tempvoucher_index";
	//科目余额表
	public static final String GL_ACCT_BALANCE = "gl_acctbalance";

	// 组织
	public static final String BOS_ADMINORG = "bos_adminorg";

}
