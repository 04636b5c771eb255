/*
 * Derives values for target flex fields from a value already chosen for another flex field.
 * queryMap reads gl_assgrprelation to learn, for each target field, which property of the source
 * value's record feeds it. getMappingValue then loads that one record and copies the properties
 * across. Both methods return an empty map when no target fields are given.
 */
package kd.fi.bd.util.flex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.FlexUtils;

public class FlexMappingUtil {

    public static final String COMMA = ",";
    public static final String ID = "id";
    public static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

    public static final String MAP_SELECT = "targetassgrp.flexfield,propvalue";
    public static final String GL_ASSGRPRELATION = "gl_assgrprelation";
    public static final String ASSGRP_FLEXFIELD = "assgrp.flexfield";
    public static final String TARGETASSGRP_FLEXFIELD = "targetassgrp.flexfield";
    public static final String PROPVALUE = "propvalue";

    private FlexMappingUtil() {
    }

    /**
     * Returns an empty map when no relation exists, when the source field has no FlexProperty, or
     * when its values are manual text. Base-data fields read from their value source entity, and
     * every other type reads from bos_assistantdata_detail. Example: relations f2→name and
     * f3→number, with record 5 holding name A and a null number, yield {f2: A}.
     */
    public static Map<String, Object> getMappingValue(String originalFlexField, long originalFlexValueId, Collection<String> targetFlexFields) {
        if (targetFlexFields.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, String> map = queryMap(originalFlexField, targetFlexFields);
        if (map.isEmpty()) {
            return Collections.emptyMap();
        }

        FlexProperty flexProperty = (FlexProperty) FlexUtils.batchGetFlexProperty(originalFlexField).get(originalFlexField);

        if (null == flexProperty || AssistValueType.isManualTxt(flexProperty.getValueType())) {
            return Collections.emptyMap();
        }

        String entity = AssistValueType.isBaseData(flexProperty.getValueType()) ? flexProperty.getValueSource() : BOS_ASSISTANTDATA_DETAIL;

        // Selects only the mapped property names and at most one row, the record whose id equals
        // the source value id; if no record matches, the result is empty.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FlexMappingUtil.class.getName(), entity,
                String.join(COMMA, map.values()), new QFilter(ID, QCP.equals, originalFlexValueId).toArray(), null, 1)) {

            Map<String, Object> mappingValueMap = new HashMap<>(map.size());
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Object value = row.get(entry.getValue());
                    if (null != value) {
                        mappingValueMap.put(entry.getKey(), value);
                    }
                }
            }
            return mappingValueMap;
        }
    }

    public static Map<String, String> queryMap(String flexField, Collection<String> targetFlexFields) {
        if (targetFlexFields.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter filter = new QFilter(ASSGRP_FLEXFIELD, QCP.equals, flexField)
                .and(new QFilter(TARGETASSGRP_FLEXFIELD, QCP.in, targetFlexFields));

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FlexMappingUtil.class.getName(), GL_ASSGRPRELATION,
                MAP_SELECT, filter.toArray(), null)) {
            // Maps each target field to its property name. If several relations name the same
            // target field, the last row read wins.
            Map<String, String> flexPropMap = new HashMap<>(targetFlexFields.size());
            for (Row row : dataSet) {
                flexPropMap.put(row.getString(TARGETASSGRP_FLEXFIELD), row.getString(PROPVALUE));
            }
            return flexPropMap;
        }
    }
}
