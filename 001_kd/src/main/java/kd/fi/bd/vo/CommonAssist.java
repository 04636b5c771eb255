/*
 * Immutable description of one common assist item defined on an account table, plus a loader that
 * turns the table's common-assist entry rows into a numbered list of these items. The public
 * loader reads the account table by id through a cached single-object load and maps each row with
 * the private overload. It keeps the list in ThreadCache under a per-table key and hands each
 * caller a new ArrayList. Equality and hashing cover every field.
 */
package kd.fi.bd.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.schema.basedata.AccountTableSchema;
import kd.fi.bd.model.schema.property.Prop;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 取科目基础资料内的共计辅助
 */
public class CommonAssist {
    /**
     * Built as the prefix comassist followed by the row's 1-based position, for example comassist3
     * for the third row.
     */
    public final String key;
    /**
     * 辅助项所处顺序
     */
    public final int seq;
    /**
     * 辅助项编码
     */
    public final String number;
    /**
     * 辅助项名称
     */
    public final String name;
    /**
     * 数据来源 1: 帮助类型, 2: 辅助资料
     */
    public final String valueSourceType;
    /**
     * valueSourceType ='1'时的值为bos_helpdir.id
     * valueSourceType ='2'时的值固定为 "bos_assistantdata_detail"
     */
    public final String valueSource;
    /**
     * 辅助资料类型ID
     */
    public final Long assistType;
    /**
     * 是否余额
     */
    public final boolean isBalanced;
    /**
     * 是否必录项
     */
    public final boolean isRequired;
    /**
     * 是否会计科目核对
     */
    public final boolean accheck;
    /**
     * 辅助资料类型
     */
    private static final String ASSISTANT_TYPE = "2";
    public static final String PREFIX_COMASSIST = "comassist";


    /**
     * 获取辅助项key
     *
     * @deprecated 接口仅供内部使用，请勿使用
     */
    @SdkDeprecated
    public String getKey() {
        return key;
    }

    public int getSeq() {
        return seq;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getValueSourceType() {
        return valueSourceType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public Long getAssistType() {
        return assistType;
    }

    public boolean isBalanced() {
        return isBalanced;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public boolean isAccheck() {
        return accheck;
    }

    public CommonAssist(String key, int seq, String number, String name, String valueSourceType, String valueSource, Long assistType, boolean isBalanced, boolean isRequired, boolean accheck) {
        this.key = key;
        this.seq = seq;
        this.number = number;
        this.name = name;
        this.valueSourceType = valueSourceType;
        this.valueSource = valueSource;
        this.assistType = assistType;
        this.isBalanced = isBalanced;
        this.isRequired = isRequired;
        this.accheck = accheck;
    }

    /**
     * Numbers rows from 1 in entry order; an empty collection gives an empty list.
     */
    private static List<CommonAssist> createComAssist(DynamicObjectCollection entry) {
        AccountTableSchema acctTableSchema = AccountTableSchema.instance;
        // One counter feeds both key and seq. Java evaluates arguments left to right, so
        // PREFIX_COMASSIST + i reads i before i++ increments it. Row one therefore gets key
        // comassist1 and seq 1, and row two gets comassist2 and seq 2.
        int i = 1;
        List<CommonAssist> assists = new ArrayList<>(entry.size());
        for (DynamicObject row : entry) {
            String valueSourceType = row.getString(acctTableSchema.valueSourceType.toString());
            // Type 2 marks assistant data, whose source is the fixed entity name; any other type
            // reads the id of the row's value-source reference.
            String valueSource = ASSISTANT_TYPE.equals(valueSourceType) ? "bos_assistantdata_detail" : row.getString(acctTableSchema.valueSource.toString() + ".id");
            assists.add(new CommonAssist(
                    PREFIX_COMASSIST + i,
                    i++,
                    row.getString(acctTableSchema.comAssistNumber.toString()),
                    row.getString(acctTableSchema.comAssistName.toString()),
                    valueSourceType,
                    valueSource,
                    row.getLong(acctTableSchema.assistantValueSource.toString() + ".id"),
                    row.getBoolean(acctTableSchema.isBalanced.toString()),
                    row.getBoolean(acctTableSchema.isRequired.toString()),
                    row.getBoolean(acctTableSchema.accheck.toString())
            ));
        }
        return assists;
    }

    /**
     * 预热到会话缓存
     *
     * @param accountaTableId 科目表内码
     * @return 辅助项
     * @deprecated 接口仅供内部使用，请勿使用
     */
    @SdkDeprecated
    public static List<CommonAssist> createComAssist(long accountaTableId) {
        // Only the columns the row mapper reads are selected. A new column read in
        // createComAssist(entry) must also be added to this field list.
        AccountTableSchema schema = AccountTableSchema.instance;
        // The list is stored in ThreadCache under CommonAssistInfo# plus the table id, so repeat
        // calls for one table can reuse it. Copying into a new ArrayList gives each caller its own
        // list, so adding or removing items leaves the cached list untouched.
        return new ArrayList<>((Collection<? extends CommonAssist>)
                ThreadCache.get("CommonAssistInfo#" + accountaTableId,
                        () -> {
                            // 取基础资料内包含的共计辅助的辅助核算数据
                            DynamicObject accountTableDyn = BusinessDataServiceHelper.loadSingleFromCache(accountaTableId,
                                    "bd_accounttable",
                                    Prop.toSelectFieldStr(schema.comAssistNumber, schema.comAssistName, schema.valueSourceType,
                                            schema.valueSource, schema.assistantValueSource, schema.isRequired,
                                            schema.isBalanced, schema.accheck));
                            // A missing table is an error rather than an empty list: the loader
                            // throws KDBizException with a localized message.
                            if (accountTableDyn != null) {
                                DynamicObjectCollection commonAssistEntry = accountTableDyn.getDynamicObjectCollection(schema.comAssistEntry.toString());
                                return createComAssist(commonAssistEntry);
                            }
                            throw new KDBizException(ResManager.loadKDString("当前“科目表”不存在。", "CommonAssist_0", "fi-bd-common"));
                        },
                        true
                ));
    }

    /**
     * Wraps name in a new LocaleString on each call.
     */
    public LocaleString getLocaleName() {
        return new LocaleString(name);
    }

    /**
     * 是否辅助资料
     *
     * @return false 否
     * true 是
     */
    public boolean isAssistantSource() {
        // True only for value source type 2, the case whose valueSource is the fixed assistant
        // data entity.
        return ASSISTANT_TYPE.equals(valueSourceType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommonAssist that = (CommonAssist) o;
        // Compares every field, including key and seq, so items at different positions are never
        // equal even if their number and name match. hashCode uses the same fields, which keeps
        // the two consistent.
        return seq == that.seq &&
                isBalanced == that.isBalanced &&
                isRequired == that.isRequired &&
                Objects.equals(key, that.key) &&
                Objects.equals(number, that.number) &&
                Objects.equals(name, that.name) &&
                Objects.equals(valueSourceType, that.valueSourceType) &&
                Objects.equals(valueSource, that.valueSource) &&
                Objects.equals(assistType, that.assistType) &&
                Objects.equals(accheck, that.accheck);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, seq, number, name, valueSourceType, valueSource, assistType, isBalanced, isRequired, accheck);
    }
}
