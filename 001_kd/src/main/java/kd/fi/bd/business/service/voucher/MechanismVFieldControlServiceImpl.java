/*
 * Works out which gl_voucher fields may be edited and which must be locked, voucher by voucher.
 * buildControlParams picks the loaded vouchers whose sourcetype is "4". getFieldControlConfig then
 * gives each of them a VoucherEditConfigDTO, using the org's change-field rules, whether the
 * voucher has business entries and the org's row-deletion parameter.
 * getMechanismVUnmodifiableConfig turns such a config into the bill, row and right-tab fields to
 * lock. It checks them against the controllable set, which is every gl_voucher field minus the
 * uncontrolled and forced fields. The static sets and the mapping are filled only in the static
 * initializer and are read afterwards.
 */
package kd.fi.bd.business.service.voucher;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.dao.DapVoucherDao;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.MechanismVDirtyProperties;
import kd.fi.bd.business.vo.MechanismVUnmodifiableConfig;
import kd.fi.bd.business.vo.VoucherEditConfigDTO;
import kd.fi.bd.business.vo.VoucherParamDTO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService;

public class MechanismVFieldControlServiceImpl implements IMechanismVFieldControlService {

    /**
     * Key passed to DapVoucherDao.queryFahVoucherWithParam; getFieldControlConfig treats the
     * vouchers it returns the same as vouchers with business entries.
     */
    private static final String FAH_CONTROL_VOUCHER_EDIT ="fah.control.voucher.edit";

    /**
     * Maps a right-tab property to the entry panel property it belongs to, so locking a tab
     * property also locks its panel, e.g. locking maincfamount adds maincfamt to the right-tab
     * set.
     */
    private static final Map<String, String> RIGHT_TAB_FIELD_MAPPING = Maps.newHashMap();

    /**
     * Fields never put under edit control: getAllModifiableProperties leaves them out, so no
     * configuration can place them in a locked set.
     */
    private static final Set<String> UncontrolledFields;

    /**
     * Always locked: these are left out of the controllable list but added to the bill-level
     * locked set for every non-null configuration.
     */
    private static final Set<String> ForceUnmodifiableFields = Collections.unmodifiableSet(Sets.newHashSet(
            "org", "booktype"
    ));

    static {
        // 右侧页签属性对应的分录面板属性
        RIGHT_TAB_FIELD_MAPPING.put("maincfitem", "maincf");
        RIGHT_TAB_FIELD_MAPPING.put("maincfamount", "maincfamt");
        RIGHT_TAB_FIELD_MAPPING.put("maincfassgrp", "mcfassgrp");
        RIGHT_TAB_FIELD_MAPPING.put("suppcfitem", "suppcf");
        RIGHT_TAB_FIELD_MAPPING.put("suppcfamount", "suppcfamt");

        UncontrolledFields = Collections.unmodifiableSet(Sets.newHashSet(
                "billstatus",	// 单据状态
                "creator",		// 创建人
                "modifier",		// 修改人
                "auditor",		// 审核人
                "auditdate",	// 审核日期
                "modifytime",   // 最后修改时间
                "createtime",	// 创建时间
                "maincf",		// 主要现金流量
                "maincfamt",	// 主要现金流量金额
                "suppcf",		// 补充现金流量
                "suppcfamt",	// 补充现金流量金额
                "cashtotal",	// 现金累计
                "pltotal",		// 利润累计
                "cashunused",	// 现金未用
                "plunused",		// 利润未用
                "mcfassgrp",	// 主要现金流量辅助核算项目
                "errormsg",		// 错误信息
                "book",
                "canceller",	// 作废人
                "sourcetype",	// 来源单据类型
                "poster",		// 过账人
                "cashier",		// 出纳
                "sourcebilltype",	// 来源单据类型ID
                "vdescription",	// 凭证表头摘要
                "debitlocamount",	// 借方本位币金额
                "creditlocamount",	// 贷方本位币金额
                "sourcesys",	// 来源系统
                "isreverse",	// 是否冲销凭证
                "hasreverse",	// 是否冲销
                "localcur",		// 本位币id
                "ispost",		// 是否过账
                "mainstatus",    //主报表状态
                "suppstatus",//附报表状态

                /*全局不可控制，智能会计引擎模型中使用的字段*/
                "sourcebill",
                "ischeck",
                "sendnotice",
                "posttime",
                "errorstatus",
                "submitter",
                "financialdebitlocal",
                "financialcreditlocal",
                "budgetdebitlocal",
                "budgetcreditlocal",
                "extsystemvchid",
                "extsystemvchno",
                "sourcesystem",
                "againsttype",
                "isdap",
                "biznumrecord",

                /*放开的字段*/
                "ratetype", // 汇率类型
                "eorg",
                "eperiod",

                "accountingtype",
                "descflexes",
                "relationbillno",
                "relationbillname",
                "billtag",
                "billid",
                "relationuser",
                "vouchertext",
                "voucherno",
                "voucherid"
        ));
    }



    /**
     * 凭证录入不可控字段
     * 评估规则：
     *    1.在凭证录入界面不出现或者必须动态显示的字段
     *    2.只在导入或者会计引擎内部设置赋值的字段
     *    3.控制操作面板中已控制的字段
     *    4.模板凭证与凭证公用的字段
     */
    @Override
    public Set<String> getUncontrolledFields() {
        // Adds the exchange-rate-type voucher field of each enabled local currency, so the set
        // depends on the currency setup and is rebuilt on each call before being wrapped
        // read-only.
        Set<String> uncontrolledFields = LocalCurrencyConfigService.queryEnableCurrencies().stream()
                .map(x -> x.getVoucherField(MCT.EX_RATE_TYPE).getMetaId())
                .collect(Collectors.toSet());
        uncontrolledFields.addAll(UncontrolledFields);
        return Collections.unmodifiableSet(uncontrolledFields);
    }

    /**
     * 强制不可控字段，不受控制参数控制
     */
    @Override
    public Set<String> getForceUnmodifiableFields() {
        // Returns the shared static set, which is already unmodifiable.
        return ForceUnmodifiableFields;
    }

    /**
     * 获取全部可控的凭证录入属性
     */
    @Override
    public Set<String> getAllModifiableFields() {
        // Property names only, using the same filtering as getAllModifiableProperties.
        return getAllModifiableProperties().stream()
                .map(IMetadata::getName)
                .collect(Collectors.toSet());
    }

    @Override
    public List<IDataEntityProperty> getAllModifiableProperties() {
        // The gl_voucher fields here include entry-row properties whose parent is the entries
        // entity; getMechanismVUnmodifiableConfig sorts fields into row and bill sets by that
        // parent.
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType("gl_voucher").getAllFields();
        // Both sets are computed once before streaming, so the currency query runs once per call
        // and not once per field.
        final Set<String> uncontrolledFields = getUncontrolledFields();
        final Set<String> forceUnmodifiableFields = getForceUnmodifiableFields();
        return allFields.values().stream()
                .filter(x -> !(uncontrolledFields.contains(x.getName()) || forceUnmodifiableFields.contains(x.getName())))
                .collect(Collectors.toList());
    }

    @Override
    public MechanismVUnmodifiableConfig getMechanismVUnmodifiableConfig(VoucherEditConfigDTO modifiableConfig) {
        // 凭证录入界面可控字段
        if (modifiableConfig == null) {
            return new MechanismVUnmodifiableConfig();
        }
        final Set<String> modifiableFields = modifiableConfig.getModifiableFields();
        if (modifiableFields == null) {
            return new MechanismVUnmodifiableConfig();
        }
        final MechanismVUnmodifiableConfig unmodifiableConfig = new MechanismVUnmodifiableConfig();
        Set<String> controlInBillFields = new HashSet<>(8);
        Set<String> controlInRowFields = new HashSet<>(8);
        Set<String> controlInTabFields = new HashSet<>(2);
        // Each controllable field missing from the allowed set is locked. It goes into the row set
        // when its parent is entries and into the bill set otherwise, e.g. a config allowing
        // nothing locks every controllable field.
        for (IDataEntityProperty modifiableProperty : getAllModifiableProperties()) {
            String field = modifiableProperty.getName();
            if (!modifiableFields.contains(field)) {
                IDataEntityType parent;
                if ((parent = modifiableProperty.getParent()) != null && "entries".equalsIgnoreCase(parent.getName())) {
                    controlInRowFields.add(field);
                } else {
                    controlInBillFields.add(field);
                }
                // 补充受控的tab页签属性，前台根据当前分录设置是否可点开（可编辑或者可看到至少一个字段）设置enable
                if (RIGHT_TAB_FIELD_MAPPING.containsKey(field)) {
                    controlInTabFields.add(RIGHT_TAB_FIELD_MAPPING.get(field));
                }
            }
        }
        // 不受参数控制的字段，始终受控
        controlInBillFields.addAll(getForceUnmodifiableFields());
        unmodifiableConfig.setControlInBillFields(controlInBillFields);
        unmodifiableConfig.setControlInRowFields(controlInRowFields);
        unmodifiableConfig.setControlInRightTabFields(controlInTabFields);

        return unmodifiableConfig;
    }

    @Override
    public MechanismVDirtyProperties getDirtyProperties(DynamicObject voucher) {
        // A null voucher fails at once with NullPointerException.
        Objects.requireNonNull(voucher);
        MechanismVDirtyProperties dirtyProperties = new MechanismVDirtyProperties();

        // The header's dirty properties go into a new list, so appending entry properties later
        // does not alter the entity state's own collection.
        List<IDataEntityProperty> changedProperties = new ArrayList<>(voucher.getDataEntityState().GetDirtyProperties());
        // The same list object is stored before entry properties are appended below, so the stored
        // list ends up holding both header and entry changes.
        dirtyProperties.setChangedProperties(changedProperties);
        // Entry rows are examined only when the voucher type defines an entries property.
        DynamicProperty entryProperty = voucher.getDynamicObjectType().getProperty("entries");
        if (entryProperty != null) {
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            // 统计分录修改行的脏属性
            changedProperties.addAll(entries.getUpdateRows().stream()
                    // 过滤联查接口分录
                    .filter(x -> x.getBoolean("isdap"))
                    .flatMap(x -> x.getDataEntityState().GetDirtyProperties().stream())
                    .collect(Collectors.toSet()));
            // 统计删除行记录
            // 删除的行是数据库存在的行，因此seq已被排序
            List<DynamicObject> deleteRows = entries.getDeleteRows();
            // Deleted rows are filtered by isdap in the same way, and only their seq values are
            // recorded.
            dirtyProperties.setDeletedEntryRows(deleteRows.stream()
                    // 过滤联查接口分录
                    .filter(x -> x.getBoolean("isdap"))
                    .map(x -> x.getInt("seq"))
                    .collect(Collectors.toList()));
            // 统计新增行
            dirtyProperties.setAddedEntryRows(entries.getInsertRows().stream().map(x -> x.getInt("seq")).collect(Collectors.toList()));
        }

        return dirtyProperties;
    }

    @Override
    public boolean isIgnoreControlInOperation(OperateOption option) {
        Objects.requireNonNull(option);
        // Control is skipped when any one of the three option variables equals "true"; a missing
        // variable falls back to "false".
        return Boolean.parseBoolean(option.getVariableValue("isFirstOperation", Boolean.FALSE.toString()))
                || Boolean.parseBoolean(option.getVariableValue("isExcuteByIds", Boolean.FALSE.toString()))
                || Boolean.parseBoolean(option.getVariableValue("bos_fromFormViewOp", Boolean.FALSE.toString()));
    }

    @Override
    public List<VoucherParamDTO> buildControlParams(Collection<DynamicObject> vouchers) {
        // Null or empty input yields an empty list rather than an exception.
        if (CollectionUtils.isEmpty(vouchers)) {
            return new ArrayList<>(1);
        }

        // Only vouchers loaded from the database with sourcetype "4" get a parameter; unsaved
        // vouchers and other source types are dropped.
        return vouchers.stream()
                .filter(x -> x.getDataEntityState().getFromDatabase() && "4".equalsIgnoreCase(x.getString("sourcetype")))
                .map(x -> new VoucherParamDTO(x.getLong("id"), x.getLong("org_id"), x.getString("sourcesys.id"), x.getString("sourcebilltype.id")))
                .collect(Collectors.toList());
    }

    /**
     * 缓存是否允许在凭证录入删除分录缓存
     */
    private boolean isAllowDeleteRow(final long orgId) {
        // Cached per thread under a key made of the class's simple name and the org ID, so the
        // parameter service is asked at most once per org within a thread. A missing parameter
        // means row deletion is allowed.
        return ThreadCache.get(getClass().getSimpleName() + "_isAllowDeleteRow_" + orgId, () -> {
            Object param = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("83bfebc8000017ac",
                    "10", orgId, 0L), "allowdelentry");
            if (null != param) {
                return Boolean.parseBoolean(param.toString());
            }
            return true;
        });
    }

    /**
     * @return key: voucherId
     */
    @Override
    public Map<Long, VoucherEditConfigDTO> getFieldControlConfig(List<VoucherParamDTO> voucherDTOList) {
        // Unlike buildControlParams, empty input here throws a KDBizException instead of giving an
        // empty result.
        if (CollectionUtils.isEmpty(voucherDTOList)) {
            throw new KDBizException("param voucherDTOList cannot be empty");
        }
        List<Long> voucherIds = voucherDTOList.stream()
                .map(VoucherParamDTO::getVoucherId)
                .collect(Collectors.toList());
        // Vouchers with business entries and those returned for the FAH parameter are merged into
        // one set, which then decides how each voucher is configured.
        Set<Long> hasEntryVoucherIdSet = DapVoucherDao.queryBizVoucherEntry(voucherIds);
        /* 异构凭证特殊处理，异构凭证界面的可编辑字段写死在平台上，固不允许修改 */
        hasEntryVoucherIdSet.addAll(DapVoucherDao.queryFahVoucherWithParam(FAH_CONTROL_VOUCHER_EDIT, voucherIds));

        Map<Long, VoucherEditConfigDTO> returnMap = new HashMap<>(voucherDTOList.size());
        // Caches rule lookups by the org, source-system and bill-type text joined together, so
        // vouchers sharing these values reuse one getChangeFieldDynamic result.
        Map<String, DynamicObject> changeFieldConfigMap = new LinkedHashMap<>();

        for (VoucherParamDTO voucherDTO : voucherDTOList) {
            StringBuilder builder = new StringBuilder();
            Long voucherId = voucherDTO.getVoucherId();
            builder.append(voucherDTO.getOrgId()).append(voucherDTO.getSysAppId()).append(voucherDTO.getBillType());
            DynamicObject dynamicObject = changeFieldConfigMap.computeIfAbsent(builder.toString(),
                    k -> getChangeFieldDynamic(voucherDTO.getOrgId(), voucherDTO.getSysAppId(), voucherDTO.getBillType()));
            // 有分录集的凭证可编辑字段配置
            if (hasEntryVoucherIdSet.contains(voucherId)) {
                if (null != dynamicObject && dynamicObject.getBoolean("usebizvoucheredit")) {
                    returnMap.put(voucherId, new VoucherEditConfigDTO(getEntryChangeFields(dynamicObject), false, false));
                    continue;
                }
                returnMap.put(voucherId, new VoucherEditConfigDTO(new HashSet<>(1), false, false));
                continue;
            }
            // 有可编辑字段配置
            boolean allowDeleteRow = isAllowDeleteRow(voucherDTO.getOrgId());
            // A rule with usebizvoucheredit false supplies the editable field list. A missing
            // rule, or one with usebizvoucheredit true, falls through to the null field set below.
            if (null != dynamicObject && !dynamicObject.getBoolean("usebizvoucheredit")) {
                returnMap.put(voucherId, new VoucherEditConfigDTO(getEntryChangeFields(dynamicObject), true, allowDeleteRow));
                continue;
            }
            // 凭证录入页面可编辑字段
            returnMap.put(voucherId, new VoucherEditConfigDTO(null, true, allowDeleteRow));
        }
        return returnMap;
    }

    /**
     * 获取可编辑字段
     */
    private Set<String> getEntryChangeFields(DynamicObject dynamicObject) {
        // Reads the voucherfield value of each entryentity row; a field listed on several rows
        // appears once in the set.
        DynamicObjectCollection entryField = dynamicObject.getDynamicObjectCollection("entryentity");
        Set<String> editFieldList = new HashSet<>(entryField.size());
        for (DynamicObject entry : entryField) {
            editFieldList.add(entry.getString("voucherfield"));
        }
        return editFieldList;
    }

    /**
     * 获取对应的可编辑字段
     */
    private DynamicObject getChangeFieldDynamic(Long orgId, String sysAppId, String billType) {
        // Scans the org's rules in the returned order. A rule whose apps include sysAppId and
        // whose bills include billType (compared by number) is returned at once. Otherwise the
        // last matching-app rule with no bills wins, and after that the last rule with no apps.
        // Example: with A (no apps), B (app X, no bills) and C (app X, bill Y), app X bill Y gives
        // C, app X bill Z gives B, and app W gives A.
        DynamicObject[] fieldRuleDynamicArray = DapVoucherDao.getVoucherChangeFieldRule(orgId);
        DynamicObject[] result = new DynamicObject[3];

        for (DynamicObject dynamic : fieldRuleDynamicArray) {
            DynamicObjectCollection apps = dynamic.getDynamicObjectCollection("applyapp");
            DynamicObjectCollection bills = dynamic.getDynamicObjectCollection("applybill");
            if (!apps.isEmpty()) {
                boolean appFit = false;
                for (DynamicObject app : apps) {
                    String appID = app.getDynamicObject("fbasedataid").getString("id");
                    if (sysAppId.equals(appID)) {
                        appFit = true;
                        break;
                    }
                }
                // 来源系统匹配，来源单据类型为空，使用此配置
                if (appFit) {
                    if (bills.isEmpty()) {
                        result[1] = dynamic;
                        continue;
                    }
                    // 来源系统匹配，来源单据类型匹配，使用此配置
                    for (DynamicObject bill : bills) {
                        String billNum = bill.getDynamicObject("fbasedataid").getString("number");
                        if (billNum.equals(billType)) {
                            result[2] = dynamic;
                            return dynamic;
                        }
                    }

                }
            } else {
                // 来源系统为空，使用此配置
                result[0] = dynamic;
            }
        }
        // 没有完全匹配时，优先使用来源系统匹配、来源单据类型为空的配置，其次使用来源系统为空的配置
        // 若上述配置也没有，返回空
        return result[1] == null ? result[0] : result[1];
    }

}
