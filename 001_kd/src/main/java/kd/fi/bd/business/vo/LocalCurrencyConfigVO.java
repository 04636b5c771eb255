/*
 * Holds one local-currency configuration, identified by its number, together with a Guava table of
 * metadata fields keyed by entity id (row) and tag (column). The tag-based getters look up fields
 * for four entities: gl_voucher, gl_initbalance, gl_balance_log and gl_balance. They throw a
 * KDBizException when the tags are empty or a tag has no field, and can join the fields' meta ids
 * or db ids with commas for ORM or SQL text. The org and book-type getters read
 * LocalCurrencyQueryService's account-book table and fall back to 0 or ORIGINAL when nothing
 * matches this number. Equality and hashing use only the number.
 */
package kd.fi.bd.business.vo;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.service.LocalCurrencyQueryService;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.bd.exception.MCErrorCodes;

public class LocalCurrencyConfigVO {
    private static final Log LOG = LogFactory.getLog(LocalCurrencyConfigVO.class);

    /**
     * Separator for the joined id strings, with no space, so two fields give "a,b".
     */
    private static final String COMMA = ",";

    private String number;
    private ILocaleString name;
    private boolean enabled;
    /**
     * Source of getCurrencyField and getControlEntityId; the constructor does not check it for
     * null, so those getters throw NullPointerException if it is null.
     */
    private final MetaField currencyMetaField;
    private final MetaField exrateTableField;

    /**
     * key:entityId
     * value: <tag, metaField>
     */
    private Table<String, MCT, MetaField> _allFields;

    /**
     * Stores the table as given without copying or validating it; callers run validateSelf
     * separately.
     */
    public LocalCurrencyConfigVO(boolean enabled, String number, ILocaleString name, MetaField currencyMetaField, MetaField exrateTableField,
                                 Table<String, MCT, MetaField> allFields) {
        this.number = number;
        this.enabled = enabled;
        this.name = name;
        this.currencyMetaField = currencyMetaField;
        this.exrateTableField = exrateTableField;
        this._allFields = allFields;
    }

    /**
     * 校验字段配置是否正确
     */
    public boolean validateSelf() {
        // A missing or empty table counts as an invalid configuration, not as an empty one.
        if (null == _allFields || _allFields.isEmpty()) {
            return false;
        }
        Set<String> entities = _allFields.rowKeySet();

        for (String entity : entities) {
            Map<MCT, MetaField> fieldMap = _allFields.row(entity);
            // The null check comes first so the later calls cannot hit a null field. A row fails
            // when the key's value differs from the field's tag, e.g. a key whose value is "x"
            // mapped to a field tagged "y", or when the tag is empty.
            if (fieldMap.entrySet().stream().anyMatch(e -> e.getValue() == null
                    || !e.getKey().getValue().equals(e.getValue().getFieldTag())
                    || StringUtils.isEmpty(e.getValue().getFieldTag()))) {
                LOG.error("wrong config: number: " + this.getNumber() + ", entity: " + entity + ", config:" + fieldMap);
                // Returns at the first bad entity, so only that entity's row is logged even if
                // others are also wrong.
                return false;
            }
        }
        return true;
    }

    /**
     * 凭证字段
     */
    public Collection<MetaField> getVoucherFields(MCT... tags) {
        // Rejects null or zero-length varargs before any lookup, with PARAM_ERR.
        if (ArrayUtils.isEmpty(tags)) {
            throw new KDBizException(MCErrorCodes.PARAM_ERR, "params tags is empty");
        }
        return getFields("gl_voucher", tags);
    }

    /**
     * 凭证字段
     */
    public MetaField getVoucherField(MCT tag) {
        if (null == tag) {
            throw new KDBizException(MCErrorCodes.PARAM_ERR, "params tag is empty");
        }
        // getFields either throws or returns one element per tag, so for a single tag index 0 is
        // that tag's field.
        return getFields("gl_voucher", tag).get(0);
    }

    /**
     * 凭证字段(logic able)
     */
    public String getOrmVoucherFields(MCT... tags) {
        // Joins meta ids in the order the tags were passed, so tags (A, B) yield "idA,idB".
        return getVoucherFields(tags).stream().map(MetaField::getMetaId).collect(Collectors.joining(LocalCurrencyConfigVO.COMMA));
    }

    /**
     * 凭证字段数据库ID(logic able)
     */
    public String getSqlVoucherFields(MCT... tags) {
        // Same as the ORM variant but joins db ids, for use in SQL text.
        return getVoucherFields(tags).stream().map(MetaField::getDbId).collect(Collectors.joining(LocalCurrencyConfigVO.COMMA));
    }

    /**
     * 上年结转字段
     */
    public Collection<MetaField> getInitBalanceFields(MCT... tags) {
        if (ArrayUtils.isEmpty(tags)) {
            throw new KDBizException(MCErrorCodes.PARAM_ERR, "params tags is empty");
        }
        return getFields("gl_initbalance", tags);
    }

    /**
     * 上年结转字段
     */
    public Collection<MetaField> getAllInitBalanceFields() {
        // Unlike the tag-based getters this never throws for content; an entity with no row gives
        // an empty list.
        return getAllFields("gl_initbalance");
    }

    /**
     * 上年结转字段
     */
    public MetaField getInitBalanceField(MCT tag) {
        if (null == tag) {
            throw new KDBizException(MCErrorCodes.PARAM_ERR, "params tag is empty");
        }
        return getFields("gl_initbalance", tag).get(0);
    }

    /**
     * 上年结转字段(logic able)
     */
    public String getOrmInitBalanceFields(MCT... tags) {
        return getInitBalanceFields(tags).stream().map(MetaField::getMetaId).collect(Collectors.joining(LocalCurrencyConfigVO.COMMA));
    }

    /**
     * 上年结转字段数据库ID(logic able)
     */
    public String getSqlInitBalanceFields(MCT... tags) {
        return getInitBalanceFields(tags).stream().map(MetaField::getDbId).collect(Collectors.joining(LocalCurrencyConfigVO.COMMA));
    }

    /**
     * 期末余额日志字段
     */
    public Collection<MetaField> getBalanceLogFields(MCT... tags) {
        if (ArrayUtils.isEmpty(tags)) {
            throw new KDBizException(MCErrorCodes.PARAM_ERR, "params tags is empty");
        }
        return getFields("gl_balance_log", tags);
    }

    /**
     * 期末余额日志字段
     */
    public MetaField getBalanceLogField(MCT tag) {
        if (null == tag) {
            throw new KDBizException(MCErrorCodes.PARAM_ERR, "params tag is empty");
        }
        return getFields("gl_balance_log", tag).get(0);
    }

    /**
     * 期末余额日志字段(logic able)
     */
    public String getOrmBalanceLogFields(MCT... tags) {
        return getBalanceLogFields(tags).stream().map(MetaField::getMetaId).collect(Collectors.joining(LocalCurrencyConfigVO.COMMA));
    }

    /**
     * 期末余额日志字段(logic able)
     */
    public String getSqlBalanceLogFields(MCT... tags) {
        return getBalanceLogFields(tags).stream().map(MetaField::getDbId).collect(Collectors.joining(LocalCurrencyConfigVO.COMMA));
    }

    /**
     * 获取汇率表标识
     */
    public long getExRateTableId(long orgId, long bookTypeId) {
        // The whole table is fetched on every call and indexed by org id (row) and book type id
        // (column).
        Table<Long, Long, AccountBookMCVO> allMulLocalCurrency = LocalCurrencyQueryService.getAllMulLocalCurrency();
        AccountBookMCVO accountBookMCVO = allMulLocalCurrency.get(orgId, bookTypeId);
        if (Objects.nonNull(accountBookMCVO)) {
            // The inner map is keyed by currency number, so each configuration reads only its own
            // entry.
            AccountBookMCVO.Info info = accountBookMCVO.getCurrencyInfoMap().get(this.number);
            if (Objects.nonNull(info)) {
                return info.getExRateTableId();
            }
        }
        // 0 is returned both when the account book is absent and when it has no entry for this
        // number; callers cannot tell these apart.
        return 0L;
    }


    /**
     * 获取币别
     */
    public long getCurrencyId(long orgId, long bookTypeId) {
        Table<Long, Long, AccountBookMCVO> allMulLocalCurrency = LocalCurrencyQueryService.getAllMulLocalCurrency();
        AccountBookMCVO accountBookMCVO = allMulLocalCurrency.get(orgId, bookTypeId);
        if (Objects.nonNull(accountBookMCVO)) {
            AccountBookMCVO.Info info = accountBookMCVO.getCurrencyInfoMap().get(this.number);
            if (Objects.nonNull(info)) {
                return info.getCurrencyId();
            }
        }
        return 0L;
    }

    /**
     * 获取汇率折算方式
     */
    public ConversionMethod getConversionMethod(long orgId, long bookTypeId) {
        Table<Long, Long, AccountBookMCVO> allMulLocalCurrency = LocalCurrencyQueryService.getAllMulLocalCurrency();
        AccountBookMCVO accountBookMCVO = allMulLocalCurrency.get(orgId, bookTypeId);
        if (Objects.nonNull(accountBookMCVO)) {
            AccountBookMCVO.Info info = accountBookMCVO.getCurrencyInfoMap().get(this.number);
            if (Objects.nonNull(info)) {
                return info.getConversionMethod();
            }
        }
        // Falls back to ORIGINAL rather than null when no matching configuration exists.
        return ConversionMethod.ORIGINAL;
    }

    /**
     * 本位币-> 期末余额字段
     */
    public Collection<MetaField> getBalanceFields(MCT... tags) {
        if (ArrayUtils.isEmpty(tags)) {
            throw new KDBizException(MCErrorCodes.PARAM_ERR, "params tags is empty");
        }
        return getFields("gl_balance", tags);
    }

    /**
     * 本位币-> 期末余额字段
     */
    public MetaField getBalanceField(MCT tag) {
        if (null == tag) {
            throw new KDBizException(MCErrorCodes.PARAM_ERR, "params tag is empty");
        }
        return getFields("gl_balance", tag).get(0);
    }

    /**
     * 期末余额字段-字段引用方式
     */
    public String getOrmBalanceFields(MCT... tags) {
        return getBalanceFields(tags).stream().map(MetaField::getMetaId).collect(Collectors.joining(LocalCurrencyConfigVO.COMMA));
    }

    /**
     * 期末余额字段-sql形式引用
     */
    public String getSqlBalanceFields(MCT... tags) {
        return getBalanceFields(tags).stream().map(MetaField::getDbId).collect(Collectors.joining(LocalCurrencyConfigVO.COMMA));
    }

    /**
     * Shared lookup for all tag-based getters; it returns a new list in the same order as the
     * tags.
     */
    private List<MetaField> getFields(String entity, MCT... tags) {
        if (ArrayUtils.isEmpty(tags)) {
            throw new KDBizException(MCErrorCodes.PARAM_ERR, "params tags is empty");
        }
        // Guava returns an empty map for an unknown entity, so any tag then fails with CONFIG_ERR.
        Map<MCT, MetaField> sources = this._allFields.row(entity);
        List<MetaField> fields = new ArrayList<>(tags.length);
        for (MCT tag : tags) {
            // Duplicate tags are not merged, so passing the same tag twice returns the same field
            // twice.
            MetaField field = sources.get(tag);
            if (null == field) {
                throw new KDBizException(MCErrorCodes.CONFIG_ERR, "no field with tag:" + tag);
            }
            fields.add(field);
        }
        if (fields.size() != tags.length) {
            throw new KDBizException(MCErrorCodes.LOGIC_ERR, "The size of result is not matched the param size. ");
        }
        return fields;
    }

    /**
     * No tag check here; the result holds every field configured for the entity.
     */
    private List<MetaField> getAllFields(String entity) {
        Map<MCT, MetaField> sources = this._allFields.row(entity);
        return new ArrayList<>(sources.values());
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LocalCurrencyConfigVO that = (LocalCurrencyConfigVO) o;
        // Only number is compared; name, enabled state and field mappings are ignored.
        return Objects.equals(number, that.number);
    }

    /**
     * Builds a new map and new lists for each entity, so changing the result does not alter the
     * internal table.
     */
    public Map<String, List<MetaField>> getAllFields() {
        Map<String, List<MetaField>> result = new HashMap<>(8);
        for (String entity : _allFields.rowKeySet()) {
            result.put(entity, new ArrayList<>(_allFields.row(entity).values()));
        }
        return result;
    }

    public String getCurrencyField() {
        return currencyMetaField.getMetaId();
    }

    public String getExRateField() {
        return exrateTableField.getMetaId();
    }

    /**
     * The control entity is taken from the currency field's entity id, not from the field table.
     */
    public String getControlEntityId() {
        return currencyMetaField.getEntityId();
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent.
        return Objects.hash(number);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LocalCurrencyConfigVO{");
        sb.append("number='").append(number).append('\'');
        sb.append(", name=").append(name);
        sb.append(", currencyMetaField=").append(currencyMetaField);
        sb.append(", exrateTableField=").append(exrateTableField);
        sb.append(", allFields=").append(_allFields);
        sb.append('}');
        return sb.toString();
    }
}
