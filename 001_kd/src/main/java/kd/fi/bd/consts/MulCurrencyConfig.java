/*
 * Lists field keys of the multi-currency configuration: head fields for number, name, control
 * metadata, currency and exchange-rate table names, and enable and database-updated flags.
 */
package kd.fi.bd.consts;

public class MulCurrencyConfig {
	// 编码
	public static final String NUMBER = "number";
	// 名称
	public static final String NAME = "name";
	
	// 控制元数据
	public static final String CONTROL_METADATA = "controlmetadata";
	// 币别及汇率表相关的字段名称
	public static final String CURRENCY_FIELD_NAME = "curfieldname";
	public static final String CURRENCY_DB_NAME = "curdbname";
	public static final String EX_RATE_TABLE_FIELD_NAME = "exratetablefieldname";
	public static final String EX_RATE_TABLE_DB_NAME = "exratetabledbname";
	public static final String ENABLE = "enable";
	// 数据库是否已经更新
	public static final String FINISH_UPDATE_CONS = "finishupdatedb";
	
	/**
	 * The keys from here down name the entry collection and each row's controlled metadata, field
	 * type, field name, column name and remark.
	 */
	public static final String ENTRY_ENTITY = "entryentity";
	public static final String ENTITY_CONTROL_METADATA = "subcontrolmetadata";
	
	public static final String ENTITY_FIELD_TYPE = "fieldtype";
	public static final String ENTITY_FIELD_NAME = "fieldname";
	public static final String ENTITY_FIELD_DB_NAME = "dbname";
	public static final String ENTITY_REMARK = "remark";
}
