/*
 * Builds the validation info needed to find disabled or non-leaf records for the data a flex
 * property points to. The value source selects one of four kinds, and each kind holds two
 * functions that produce an entity, its id property, a condition filter and an extra filter
 * builder. A value type of "3" yields no info. Plain base data also yields none when the metadata
 * service reports that the entity lacks the needed enable or isleaf column.
 */
package kd.fi.bd.business.service.flex;

import java.util.Optional;
import java.util.function.Function;

import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.metadata.IMetadataService;
import kd.fi.bd.business.vo.flex.FlexPropertyValidationInfo;
import kd.fi.bd.interfaces.service.flex.IFlexPropertyTransformer;
import kd.fi.bd.util.MasterBaseDataUtils;
import kd.fi.bd.util.filter.QFilterBuilder;

public class FlexPropertyTransformerImpl implements IFlexPropertyTransformer {

    private static final String IS_FREEZE = "isfreeze";
    private static final String VIEW = "view";
    private static final String GROUP = "group";

    /**
     * Looked up once per instance from the service factory and used only for the base-data column
     * checks.
     */
    private IMetadataService metadataService = BDGLServiceFactory.getService(IMetadataService.class);

    @Override
    public Optional<FlexPropertyValidationInfo> transformToDisabledValidationInfo(FlexProperty flexProperty) {
        // Both transform methods return empty for this value type before the value source is
        // looked at.
        if ("3".equals(flexProperty.getValueType())) {
            return Optional.empty();
        }
        AssistType assistType = AssistType.fromValueSource(flexProperty.getValueSource());
        // Only the generic base-data kind is checked against metadata, because the other kinds
        // query fixed entities whose columns are named here.
        if (assistType == AssistType.BASE_DATA && !metadataService.containsDbProperty(flexProperty.getValueSource(),"enable")) {
            return Optional.empty();
        }
        return Optional.of(assistType.disabledFunction.apply(flexProperty));
    }

    @Override
    public Optional<FlexPropertyValidationInfo> transformToNonLeafValidationInfo(FlexProperty flexProperty) {
        if ("3".equals(flexProperty.getValueType())) {
            return Optional.empty();
        }
        AssistType assistType = AssistType.fromValueSource(flexProperty.getValueSource());
        if (assistType == AssistType.BASE_DATA && !metadataService.containsDbProperty(flexProperty.getValueSource(),"isleaf")) {
            return Optional.empty();
        }
        return Optional.of(assistType.nonLeafFunction.apply(flexProperty));
    }

    /**
     * Each constant pairs a disabled-record function with a non-leaf function; the public methods
     * only choose a constant and apply one of them.
     */
    private enum AssistType {

        /**
         * The entity is the value source itself and the id property is its master id field, or
         * "id" if there is none. The empty builder adds no extra restriction.
         */
        BASE_DATA(
                flexProperty -> new FlexPropertyValidationInfo(flexProperty.getValueSource(), getBaseDataIdProp(flexProperty.getValueSource()), new QFilter("enable", "=", Boolean.FALSE), new QFilterBuilder()),
                flexProperty -> new FlexPropertyValidationInfo(flexProperty.getValueSource(), getBaseDataIdProp(flexProperty.getValueSource()), new QFilter("isleaf", "=", Boolean.FALSE),new QFilterBuilder())
        ),
        /**
         * Restricted to the property's assistant group. getAssistantType is parsed as a long, so a
         * non-numeric value throws NumberFormatException.
         */
        ASSISTANT_DATA(
                flexProperty -> new FlexPropertyValidationInfo("bos_assistantdata_detail", "masterid", new QFilter("enable", "=", Boolean.FALSE), QFilterBuilder.create(GROUP, "=", Long.parseLong(flexProperty.getAssistantType()))),
                flexProperty -> new FlexPropertyValidationInfo("bos_assistantdata_detail", "masterid", new QFilter("isleaf", "=", Boolean.FALSE), QFilterBuilder.create(GROUP, "=", Long.parseLong(flexProperty.getAssistantType())))
        ),
        /**
         * Works on org structure rows with view 1, and here "disabled" means isfreeze is true
         * rather than enable being false.
         */
        BOS_ADMINORG(
                flexProperty -> new FlexPropertyValidationInfo("bos_org_structure", "org", new QFilter(IS_FREEZE, "=", Boolean.TRUE),QFilterBuilder.create(VIEW, "=", 1L)),
                flexProperty -> new FlexPropertyValidationInfo("bos_org_structure", "org", new QFilter("isleaf", "=", Boolean.FALSE),QFilterBuilder.create(VIEW, "=", 1L))
        ),
        /**
         * Reuses the base-data disabled function, so disabled orgs are sought in bos_org by enable
         * = false. The non-leaf view is the org function when it is positive, else 15; e.g.
         * orgFunc 4 gives view 4, and 0 gives 15.
         */
        BOS_ORG(
                BASE_DATA.disabledFunction,
                flexProperty -> new FlexPropertyValidationInfo("bos_org_structure", "org", new QFilter("isleaf", "=", Boolean.FALSE),QFilterBuilder.create(VIEW, "=", flexProperty.getOrgFunc() > 0 ? flexProperty.getOrgFunc() : 15L))
        );

        private final Function<FlexProperty, FlexPropertyValidationInfo> disabledFunction;
        private final Function<FlexProperty, FlexPropertyValidationInfo> nonLeafFunction;

        AssistType(Function<FlexProperty, FlexPropertyValidationInfo> disabledFunction, Function<FlexProperty, FlexPropertyValidationInfo> nonLeafFunction) {
            this.disabledFunction = disabledFunction;
            this.nonLeafFunction = nonLeafFunction;
        }

        private static String getBaseDataIdProp(String entityId) {
            // Falls back to "id" when the entity has no master id field.
            String masterIdField = MasterBaseDataUtils.getMasterIdField(entityId);
            return StringUtils.isEmpty(masterIdField) ? "id" : masterIdField;
        }

        private static AssistType fromValueSource(String valueSource) {
            // A switch on a null String throws NullPointerException. Any value source not listed
            // is treated as generic base data.
            switch (valueSource) {
                case "bos_org":
                    return BOS_ORG;
                case "bos_adminorg":
                    return BOS_ADMINORG;
                case "bos_assistantdata_detail":
                    return ASSISTANT_DATA;
                default:
                    return BASE_DATA;
            }
        }
    }
}
