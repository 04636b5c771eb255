/*
 * Blocks deletion of dimension combinations that stored associated accounts still reference. The
 * validator added in onAddValidators runs one cached query for associated-account records whose
 * group is among the entities being deleted. It maps each group id to the creating organization's
 * name, then adds an error to every entity whose id appears in that map.
 */
package kd.fi.bd.opplugin.descasstacttype;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.FibdApp;

/**
 * 维度组合删除前校验插件
 */
public class DescAsstactTypeGroupDelPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Queried once for the whole batch before the loop, not once per entity.
                Map<Long, String> associatedAccMap = existAssociatedAccountByGroupId();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject groupDy = dataEntity.getDataEntity();
                    long descFlexesId = groupDy.getLong("id");
                    if (associatedAccMap.containsKey(descFlexesId)) {
                        String errMess = ResManager.loadKDString("维度组合已被“%s”组织的关联科目引用，不允许删除。",
                                "DescAsstactTypeGroupDelPlugin_0", FibdApp.instance.oppluginModule(),
                                associatedAccMap.get(descFlexesId));
                        addMessage(dataEntity, errMess, ErrorLevel.Error);
                    }
                }
            }

            /**
             * 根据维度组合ID查询是否已存在关联科目对象
             */
            private Map<Long, String> existAssociatedAccountByGroupId() {
                // Entities without a data object are left out. An entity's own id is used as the
                // group id in the filter.
                Set<Long> groupIds = Arrays.stream(dataEntities)
                        .filter(x -> !Objects.isNull(x.getDataEntity()))
                        .map(y -> y.getDataEntity()
                        .getLong("id")).collect(Collectors.toSet());
                // Loads only the group, account and creating organization name fields, which is
                // all the map below reads.
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                        "bd_associated_account", "group.id, account.id,createorg.name",
                        new QFilter("group", "in", groupIds).toArray());

                HashMap<Long, String> associatedAccMap = new HashMap<>(8);
                for (Map.Entry<Object, DynamicObject> associatedAccInfo : dynamicObjectMap.entrySet()) {
                    DynamicObject associatedAccDy = associatedAccInfo.getValue();
                    long groupId = associatedAccDy.getLong("group.id");
                    // When several records share a group, each later one replaces the earlier
                    // entry, so the message names only one organization.
                    associatedAccMap.put(groupId, associatedAccDy.getString("createorg.name"));
                }
                return associatedAccMap;
            }
        });
    }
}
