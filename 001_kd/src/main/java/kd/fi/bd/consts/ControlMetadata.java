/*
 * Maps each control table identifier to the list of MCT values that names its multi-currency
 * amount fields. getControlMetadata finds a constant by scanning values() and comparing
 * identifiers with equals.
 */
package kd.fi.bd.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 控制表元数据，记录各控制表的多币别字段类型
 * 
 */
public enum ControlMetadata {
	
	/**
	 * Arrays.asList gives a fixed-size list, and getFieldTypeList hands it out directly, so
	 * calling add or remove on it throws UnsupportedOperationException.
	 */
	GL_VOUCHER("gl_voucher", Arrays.asList(MCT.CURRENCY, MCT.CREDIT, MCT.DEBIT, MCT.EX_RATE, MCT.EX_RATE_TYPE)),
	
	GL_BALANCE_LOG("gl_balance_log", Arrays.asList(MCT.DEBIT, MCT.CREDIT)),
	
	GL_INIT_BALANCE("gl_initbalance", Arrays.asList(MCT.BEGIN_DEBIT, MCT.BEGIN_CREDIT, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT, MCT.YEAR_PROFIT_DEBIT, MCT.YEAR_PROFIT_CREDIT)),
	
	GL_BALANCE("gl_balance", Arrays.asList(MCT.BEGIN, MCT.DEBIT, MCT.CREDIT, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT, MCT.END));
	
	private String value;
	
	// 控制表所有的多币别字段（字段类型）
	private List<MCT> fieldTypeList;
	
	private ControlMetadata(String value, List<MCT> fieldTypeList) {
		this.value = value;
		this.fieldTypeList = fieldTypeList;
	}

	public String getValue() {
		return value;
	}

	public List<MCT> getFieldTypeList() {
		return fieldTypeList;
	}
	
	/**
     * 按控制表标识查找控制表元数据
     * @param value 控制表标识
     * @return 对应的控制表元数据，找不到时返回null
     */
    public static ControlMetadata getControlMetadata(String value) {
        for (ControlMetadata controlMetadata: values()) {
            if (controlMetadata.getValue().equals(value)) {
            	return controlMetadata;
            }
        }
        // Reached when no identifier matches, including for a null argument, since equals(null) is
        // false; callers must check the result for null.
        return null;
    }
	
}
