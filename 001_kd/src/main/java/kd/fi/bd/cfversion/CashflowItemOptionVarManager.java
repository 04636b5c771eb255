/*
 * Stores and reads boolean flags on an OperateOption as string variables, so a flag set by the
 * code that builds an option can be read by code that later handles the same option. Each flag is
 * written as "1" or "0". A reader treats a missing variable as "0" and compares
 * case-insensitively, so only "1" counts as true. Setters and getters pair by key; the version
 * flag uses the literal key isPersonalizeData instead of one of the constants.
 */
package kd.fi.bd.cfversion;

import kd.bos.dataentity.OperateOption;

public class CashflowItemOptionVarManager {

	/**
	 * These constant values are the variable names stored on the option. Renaming one breaks the
	 * link with options that were already set under the old name.
	 */
	private static final String BATCHADDING_ASSIST = "addingassist";

	private static final String IS_ONLY_VALIDATE = "isonlyvalidate";

	private static final String IS_ASSIST_CHANGE = "isassistchange";

	private static final String ISASSIGN = "isassign";

	private static final String IS_VERSION_ADD_LEAF = "isversionaddleaf";

	public static void setIsVersionAddLeaf(OperateOption option, boolean isVersionAddLeaf) {
		option.setVariableValue(IS_VERSION_ADD_LEAF, isVersionAddLeaf ? "1" : "0");
	}

	/**
	 * Example: for an option never passed to setIsVersionAddLeaf, the lookup falls back to "0", so
	 * this returns false.
	 */
	public static boolean isVersionAddLeaf(OperateOption option) {
		return option.getVariableValue(IS_VERSION_ADD_LEAF, "0").equalsIgnoreCase("1");
	}

	public static void setIsassign(OperateOption option, boolean isAssign) {
		option.setVariableValue(ISASSIGN, isAssign ? "1" : "0");
	}

	public static boolean isAssign(OperateOption option) {
		return option.getVariableValue(ISASSIGN, "0").equalsIgnoreCase("1");
	}

	/**
	 * 设置是否批量新增辅助资料
	 */
	public static void setBatchaddingAssist(OperateOption option, boolean isBatchAddingAssist) {
		option.setVariableValue(BATCHADDING_ASSIST, isBatchAddingAssist ? "1" : "0");
	}

	/**
	 * 是否批量新增辅助资料
	 */
	public static boolean isBatchAddingAssist(OperateOption option) {

		return option.getVariableValue(BATCHADDING_ASSIST, "0").equalsIgnoreCase("1");
	}

	/**
	 * 设置是否辅助资料发生变更
	 */
	public static void setAssistChange(OperateOption option, boolean isAssistChange) {

		option.setVariableValue(IS_ASSIST_CHANGE, isAssistChange ? "1" : "0");
	}

	/**
	 * 是否辅助资料发生变更
	 */
	public static boolean isAssistChange(OperateOption option) {
		return option.getVariableValue(IS_ASSIST_CHANGE, "0").equalsIgnoreCase("1");
	}

	/**
	 * 设置是否跳过保存，仅校验
	 */
	public static void setIsOnlyValidate(OperateOption option, boolean onlyValidate) {
		option.setVariableValue(IS_ONLY_VALIDATE, onlyValidate ? "1" : "0");
	}

	/**
	 * 是否跳过保存，仅校验
	 */
	public static boolean isOnlyValidate(OperateOption option) {
		return option.getVariableValue(IS_ONLY_VALIDATE, "0").equalsIgnoreCase("1");
	}

	/**
	 * 设置版本标识
	 */
	public static void setIsVersion(OperateOption option, boolean isversion) {
		// The version flag lives in the isPersonalizeData variable. Any other code that writes
		// that variable also changes what isVersion returns.
		option.setVariableValue("isPersonalizeData", isversion ? "1" : "0");
	}

	public static boolean isVersion(OperateOption option) {
		return option.getVariableValue("isPersonalizeData", "0").equalsIgnoreCase("1");
	}

}
