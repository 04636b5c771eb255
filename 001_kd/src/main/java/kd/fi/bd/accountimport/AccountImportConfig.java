package kd.fi.bd.accountimport;

import kd.fi.bd.configuration.ConfigurationItem;
import kd.fi.bd.configuration.MutableConfigurationItem;

/**
 * @Description 账户导入的配置控制
 */
public class AccountImportConfig {

    /**
     * 最大导入账户辅助分录数
     */
    public static final ConfigurationItem<Integer> IMPORT_MAX_ASSIST_ENTRY_SIZE = new MutableConfigurationItem<>("fi.bd.account.import.maxAssistEntrySize", 100 );

    /**
     * 最大导入账户币别分录数
     */
    public static final ConfigurationItem<Integer> IMPORT_MAX_CURR_ENTRY_SIZE = new MutableConfigurationItem<>("fi.bd.account.import.maxCurrEntrySize", 30 );

    /**
     * 导出总分关系时是否删除多余的原始sheet
     */
    public static final ConfigurationItem<Boolean> EXPORT_DELETE_ORI_SHEET = new MutableConfigurationItem<>("fi.bd.account.export.deleteOriSheet", true );

    /**
     * 会计科目导入模板：是否按照科目编码数据包，压缩模板为多列显示数据
     */
    public static final ConfigurationItem<Boolean> IMPORT_NEW_BY_COLUMN = new MutableConfigurationItem<>("fi.bd.account.import.newAccColumn", true);

    /**
     * 会计科目导出模板：是否按照科目编码数据包，按照多列导出
     */
    public static final ConfigurationItem<Boolean> EXPORT_NEW_BY_COLUMN = new MutableConfigurationItem<>("fi.bd.account.export.newAccColumn", true);

    /**
     * 导出模板按照多列压缩时，导出最大限制条数
     */
    public static final ConfigurationItem<Integer> EXPORT_MAX_SIZE_BY_COLUMN = new MutableConfigurationItem<>("fi.bd.account.export.maxSizeExportByColumn", 100000);

}
