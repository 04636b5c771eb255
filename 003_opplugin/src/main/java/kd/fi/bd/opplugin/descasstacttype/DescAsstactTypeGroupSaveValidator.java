/*
 * Validates a batch of combination groups before save. validate first reports and drops entities
 * whose entry is empty. doLock then groups the rest by a key built from their dimensions' flex
 * fields, flags duplicates inside the batch and takes one distributed lock per key, storing it in
 * the map owned by the save plugin, which unlocks it later. Each entity then goes through
 * checkEntryCompliance, which checks row counts and looks for another stored group with the same
 * set of dimension ids. Groups already in the database are also refused if entries were removed
 * while associated accounts still reference the group.
 */
package kd.fi.bd.opplugin.descasstacttype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IDescAsstactTypeGroupService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.FibdApp;

/**
 * @Description 保存 校验
 */
public class DescAsstactTypeGroupSaveValidator extends AbstractValidator {
    /**
     * Shared with the save plugin: this class only adds locks, the plugin releases them.
     */
    private Map<String,DLock> locks;
    public DescAsstactTypeGroupSaveValidator(Map<String,DLock> locks){
        this.locks=locks;
        this.setOperationName(ResManager.loadKDString("保存","DescAsstactTypeGroupSaveValidator_2", FibdApp.instance.oppluginModule(), new Object[0]));
    }
    @Override
    public void validate() {


        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Entities with an empty entry are reported here and left out of the checks below; the
        // rest of the batch is still validated.
        List<ExtendedDataEntity> filledEntities = new ArrayList<>(dataEntities.length);
        // 校验明细数据分录
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject descAssGroupDy = dataEntity.getDataEntity();
            DynamicObjectCollection descaAssistEntry = descAssGroupDy.getDynamicObjectCollection("entry");
            if (CollectionUtils.isEmpty(descaAssistEntry)) {
                String errInfo = ResManager.loadKDString("说明性维度组合分录不允许为空。", "DescAsstactTypeGroupSaveValidator_6", FibdApp.instance.oppluginModule(), new Object[0]);
                addMessage(dataEntity, errInfo, ErrorLevel.Error);
            } else {
                filledEntities.add(dataEntity);
            }
        }
        dataEntities = filledEntities.toArray(new ExtendedDataEntity[0]);
        // Locks are taken before the database duplicate check below, so that check runs while this
        // combination's key is held.
        doLock(dataEntities);
        // Only entities loaded from the database have a stored version to compare against. New
        // groups skip the deleted-entry check.
        Set<Long> modifyDescGroupIds = Arrays.stream(dataEntities).filter(x -> x.getDataEntity().getDataEntityState().getFromDatabase())
                .map(x -> x.getDataEntity().getLong("id")).collect(Collectors.toSet());

        Map<Object,DynamicObject> descAssGroupMap = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(modifyDescGroupIds)) {
            descAssGroupMap = BusinessDataServiceHelper.loadFromCache(modifyDescGroupIds.toArray(), "bd_desc_flexes");
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject descAssGroupDy = dataEntity.getDataEntity();

            // 检验分录数据是否符合规则
            Optional<String> checkRes = this.checkEntryCompliance(descAssGroupDy);
            if (checkRes.isPresent()) {
                addMessage(dataEntity,checkRes.get(),ErrorLevel.Error);
                continue;
            }

            long descAssGroupId = descAssGroupDy.getLong("id");
            boolean fromDatabase = descAssGroupDy.getDataEntityState().getFromDatabase();
            //是否有维度组合的修改行为
            if( fromDatabase && !CollectionUtils.isEmpty(descAssGroupMap)
                    && !Objects.isNull(descAssGroupMap.get(descAssGroupId)) ){
                if(!CollectionUtils.isEmpty(descAssGroupMap) && !Objects.isNull(descAssGroupMap.get(descAssGroupId))){
                    DynamicObjectCollection entry = descAssGroupDy.getDynamicObjectCollection("entry");
                    DynamicObjectCollection dbEntry = descAssGroupMap.get(descAssGroupId).getDynamicObjectCollection("entry");
                    // Removal is detected by the group service comparing current and stored
                    // entries. Because of the && order, the associated-account query runs only
                    // when a removal was found.
                    IDescAsstactTypeGroupService groupService = (IDescAsstactTypeGroupService) BDGLServiceFactory.getService(IDescAsstactTypeGroupService.class);
                    //是否有删除行为
                    if(!CollectionUtils.isEmpty(dbEntry) && groupService.isDeleteEntry(entry,dbEntry)
                            && existAssociatedAccount(descAssGroupId)){
                        addMessage(dataEntity, ResManager.loadKDString("维度组合已被关联科目引用，请先删除关联科目。",
                                "DescAsstactTypeGroupSaveValidator_3", FibdApp.instance.oppluginModule(), new Object[0]),ErrorLevel.Error);
                        continue;
                    }
                }
            }
        }
    }

    /**
     * 批量加分布式锁
     */
    private void doLock(ExtendedDataEntity[] dataEntities){
        // Maps each lock key to the entities that share it, so identical combinations in one batch
        // collapse onto one key.
        Map<String, Set<ExtendedDataEntity>> keyToDescFlexesMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dynameicObject = dataEntity.getDataEntity();
            String lockKey=getKey(dynameicObject.getDynamicObjectCollection("entry"));
            keyToDescFlexesMap.computeIfAbsent(lockKey, k -> new HashSet<>(8)).add(dataEntity);
        }
        for(Map.Entry<String, Set<ExtendedDataEntity>> entry : keyToDescFlexesMap.entrySet()){
            String groupKey = entry.getKey();
            // All but one entity per key are reported as duplicates. Since the set is a HashSet,
            // which entity is kept does not follow batch order.
            entry.getValue().stream().skip(1).forEach(x -> addMessage(x, ResManager.loadKDString("已存在相同组合，不允许保存。",
                    "DescAsstactTypeGroupSaveValidator_0", FibdApp.instance.oppluginModule(), new Object[0]), ErrorLevel.Error));
            // A key already present in the shared map is treated like a failed tryLock, and every
            // entity with that key gets the busy message.
            if(!locks.containsKey(groupKey)){
                DLock lock = DLock.create(groupKey).fastMode();
                // tryLock does not wait. If another holder has the key, the whole group is
                // rejected instead of blocking.
                if (lock.tryLock()) {
                    locks.put(groupKey,lock);
                } else {
                    buildErrMess(entry.getValue());
                }
            }else {
                buildErrMess(entry.getValue());
            }
        }
    }

    /**
     * 构造错误信息
     */
    private void buildErrMess( Set<ExtendedDataEntity> descFlexInfos ){
        // All entities in the set share one key and therefore the same flex fields, so names are
        // read from the first one only. They are joined in entry order, not sorted.
        ExtendedDataEntity extendedDataEntity = descFlexInfos.iterator().next();
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
        List<String> flexFields = entry.stream().filter(x -> !Objects.isNull(x.getDynamicObject("descasstype")))
                .map(x -> x.getDynamicObject("descasstype").getString("name")).collect(Collectors.toList());
        String groupNames = String.join(",",flexFields);
        String errMess = ResManager.loadKDString("“%1$s”正在引入或编辑相同的组合“%2$s”，请稍后重试。",
                "DescAsstactTypeGroupSaveValidator_5", FibdApp.instance.oppluginModule(),
                new Object[]{RequestContext.get().getUserName(),groupNames});
        descFlexInfos.forEach(x->addMessage(x,errMess,ErrorLevel.Error));
    }

    /**
     * 判断是否存在关联科目
     */
    private boolean existAssociatedAccount(long descFlexesId) {
        // Results are cached per thread by group id, so repeated checks of the same group within
        // one thread query the table once.
        String key = "exist_associated_account_" + descFlexesId;
        Object value = ThreadCache.get(key);
        if (Objects.isNull(value)) {
            value = QueryServiceHelper.exists("bd_associated_account", new QFilter("group", "=", descFlexesId).toArray());
            ThreadCache.put(key, value);
        }
        return (Boolean) value;
    }

    /**
     * 生成锁的key值：排序后的弹性域字段，以逗号连接
     */
    private String getKey(DynamicObjectCollection dynamicObjects){
        // Rows without a dimension are skipped. Sorting makes the key independent of row order,
        // e.g. flex fields "f3","f1" in either order give "f1,f3".
        List<String> flexFields = dynamicObjects.stream().filter(x -> !Objects.isNull(x.getDynamicObject("descasstype")))
                .map(x -> x.getDynamicObject("descasstype").getString("flexfield")).collect(Collectors.toList());
        flexFields.sort((x,y)->x.compareTo(y));
        return String.join(",",flexFields);
    }
    /**
     * @param descAssGroupDy
     *            说明性维度
     * @return java.util.Optional<java.lang.String>
     * @Description 校验明细数据是否满足规则（不满足时返回错误信息，满足时返回空）
     */
    private Optional<String> checkEntryCompliance(DynamicObject descAssGroupDy) {
        DynamicObjectCollection descaAssistEntry = descAssGroupDy.getDynamicObjectCollection("entry");
        // 明细维度组合是否为空
        if (descaAssistEntry.isEmpty()) {
            return Optional.of(ResManager.loadKDString("分录至少有一行不能为空。",
                    "DescAsstactTypeGroupSaveValidator_2", FibdApp.instance.oppluginModule(), new Object[0]));
        }

        // 明细维度组合是否都为空
        List<DynamicObject> errEntryList = descaAssistEntry.stream()
                .filter(x -> Objects.isNull(x.getDynamicObject("descasstype"))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(errEntryList) && errEntryList.size() == descaAssistEntry.size()) {
            return Optional.of(ResManager.loadKDString("分录至少有一行不能为空。",
                    "DescAsstactTypeGroupSaveValidator_2", FibdApp.instance.oppluginModule(), new Object[0]));
        }

        // 启用限制参数时维度个数不能大于4个
        boolean enable = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.descasstacttype.group.limit.enable", true);
        if (enable && descaAssistEntry.size() > 4) {
            return Optional.of(ResManager.loadKDString("说明性维度不能超过4个。",
                    "DescAsstactTypeGroupSaveValidator_1", FibdApp.instance.oppluginModule(), new Object[0]));
        }
        // 维度个数不能大于8个
        if (descaAssistEntry.size() > 8) {
            return Optional.of(ResManager.loadKDString("“说明性维度”不能超过8个。",
                    "DescAsstactTypeGroupSaveValidator_4", FibdApp.instance.oppluginModule(), new Object[0]));
        }

        // 提取分录中说明性维度数据
        Set<Long> descAssTypeItems = new HashSet<>(8);
        // The set collapses repeated dimensions, so the comparison below works on distinct ids.
        for (DynamicObject descAssTypeItem : descaAssistEntry) {
            descAssTypeItems.add(descAssTypeItem.getLong("descasstype_id"));
        }

        // 拼接sql查询数据库中含有相同说明性维度的其他组合
        SqlBuilder sql = new SqlBuilder();
        // The self-join uses b to find other groups containing at least one of these dimension
        // ids, and a to return every dimension row of those groups. The current group is excluded
        // by its primary key.
        sql.append("select a.fid,a.fdescasstypeid from t_bd_desc_flexes_entry a inner join t_bd_desc_flexes_entry b ");
        sql.append("on a.fid = b.fid where b.fid != ? ", new Object[] {descAssGroupDy.getPkValue()});
        sql.appendIn("and b.fdescasstypeid ", descAssTypeItems.toArray());

        Map<Long,Set<Long>> groupEntryInfoMap = new HashMap<>(8);
        DataSet dataSet = DB.queryDataSet("queryDescAsstactTypeDataSet", DBRoute.of("fi"), sql);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            long id = row.getLong("fid");
            // The join can return a group's dimension row once per matching b row, and the set
            // removes these repeats.
            groupEntryInfoMap.computeIfAbsent(id,x-> new HashSet<>(8)).add(row.getLong("fdescasstypeid"));
        }

        for(Map.Entry<Long,Set<Long>> entryInfo:groupEntryInfoMap.entrySet()){
            //获取该组合在数据库中的说明性维度
            Set<Long> existGroupIds = entryInfo.getValue();
            List<Long> dbDescAssTypeItems = new ArrayList<>(entryInfo.getValue());
            //比较数据库中的说明性维度与即将保存的说明性维度是否完全一致
            if(!CollectionUtils.isEmpty(existGroupIds)){
                List<Long> dessAssTypes = new ArrayList<>(descAssTypeItems);
                // Both sides are distinct ids, so equal sorted, comma-joined strings mean equal
                // sets. Saving {5,2} gives "2,5", and a stored group {2,5} matches. A stored group
                // {2,5,7} gives "2,5,7" and does not.
                dbDescAssTypeItems.sort((a,b) -> a.compareTo(b));
                dessAssTypes.sort((a,b) -> a.compareTo(b));
                String entryItems = dessAssTypes.stream().map(Object::toString)
                        .collect(Collectors.joining(","));
                String dbEntryItems = dbDescAssTypeItems.stream().map(Object::toString)
                        .collect(Collectors.joining(","));
                if(dbEntryItems.equals(entryItems)){
                    return Optional.of(ResManager.loadKDString("已存在相同组合，不允许保存。",
                            "DescAsstactTypeGroupSaveValidator_0", FibdApp.instance.oppluginModule(), new Object[0]));
                }
            }
        }


        // No other group has exactly this dimension set, so the entry passes.
        return Optional.empty();
    }

}
