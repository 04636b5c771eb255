/*
 * Turns filter conditions, or one record's values, into sharding index names, using the ordered
 * fields and the delimiter of the attached config. Both filter forms, hint conditions and
 * full-text filters, are reduced to a map from field name to candidate values. A field constrained
 * more than once keeps only the intersection of its value sets. That map is then expanded into
 * every combination of mapped field values, joined by the delimiter. An empty list means no index
 * set could be determined. setESShardingConfig must be called before any mapping.
 */
package kd.fi.bd.business.service.es.shard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTFilterExp;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.interfaces.service.es.shard.IESShardingIndexMapper;
import kd.fi.bd.service.balance.VoucherQueryUtils;

/**
 * <h3>ES分区索引值映射器</h3>
 * <p>根据配置的分区字段映射器，计算期望分区</p>
 * <p>注：HintCondition 的条件值通过 {@link VoucherQueryUtils} 转换</p>
 * <p>注：目前只支持1种分区映射，即分区字段值以连接符拼接成的分区索引</p>
 */
public class ESShardingIndexFieldMapper implements IESShardingIndexMapper {

    /**
     * 索引配置包装信息
     */
    private ESShardingConfig config;

    @Override
    public void setESShardingConfig(ESShardingConfig config) {
        this.config = config;
    }

    public ESShardingConfig getESShardingConfig() {
        return this.config;
    }

    /**
     *
     * 根据分区字段条件过滤指定字段
     * @param conditions 分区字段过滤条件
     * @return List<String> 由期望映射的分区字段值拼接成的分区名称集合
     *
     */
    @Override
    public List<String> mappingShardingIndices(List<HintCondition> conditions) {
        // Null or empty conditions give an empty list, the same as "undetermined".
        if (CollectionUtils.isEmpty(conditions)) {
            return new ArrayList<>(1);
        }

        ShardingField[] shardingFields = getESShardingConfig().getShardingFields();
        // 分区字段名集合
        Set<String> fields = Arrays.stream(shardingFields).map(ShardingField::getFieldName).collect(Collectors.toSet());

        // 分区字段名 -> 期望映射的分区值集合
        Map<String, Set<Object>> shardingFieldValues = new HashMap<>();
        for (HintCondition condition : conditions) {
            // The field name is trimmed and lowercased to match the config's lowercase names.
            // Conditions on non-sharding fields are ignored.
            String fieldName = condition.getField().trim().toLowerCase();
            if (fields.contains(fieldName)) {
                // On a sharding field, only eq and in_range are accepted; any other operator
                // throws, even if other conditions would suffice.
                if (FilterType.in_range != condition.getFilterType()
                        && FilterType.eq != condition.getFilterType()) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
                List<Object> values = VoucherQueryUtils.convertFilterValue(condition.getValue());
                shardingFieldValues.compute(fieldName, (k, v) -> {
                    if (v == null) {
                        return new HashSet<>(values);
                    } else {
                        // For example, "f in (1,2,3)" followed by "f = 2" leaves {2}. An empty
                        // intersection later yields an empty result.
                        v.retainAll(values); // 求 v 和 values 的交集
                        return v;
                    }
                });
            }
        }

        return mappingShardingIndices(shardingFieldValues);
    }

    /**
     *
     * 根据全文索引的过滤条件过滤指定字段
     * @param filter 全文索引过滤条件
     * @return List<String> 由期望映射的分区字段值拼接成的分区名称集合
     *
     */
    @Override
    public List<String> mappingShardingIndices(FTFilter filter) {
        return mappingShardingIndices(getShardingFieldValues(filter));
    }

    /**
     * 转换全文索引表达式为字段以及关联值
     * @param filter 全文索引过滤表达式
     * @return 分区字段 -> 分区字段值
     */
    Map<String, Set<Object>> getShardingFieldValues(FTFilter filter) {
        FTFilterExp exp = filter.toExp();
        // The whole expression is lowercased, so field names compare against the lowercase config
        // names and " OR " is caught in any case.
        String expStr = exp.getExp().toLowerCase();
        if (expStr.contains(" or ")) { // 不支持 or 条件
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // 根据表达式过滤分区字段以及关联值，统一格式 field operator '?' and field operator '?'
        ShardingField[] shardingFields = getESShardingConfig().getShardingFields();
        Set<String> fields = Arrays.stream(shardingFields).map(ShardingField::getFieldName).collect(Collectors.toSet());

        // 去掉括号后按 and 拆分成子表达式
        String[] expArray = expStr.replace("(", "").replace(")", "").split(" and ");

        Map<String, Set<Object>> shardingFieldValues = new HashMap<>();
        for (int i = 0; i < expArray.length; i++) {
            String[] subExpArray = expArray[i].split(" ");
            if (fields.contains(subExpArray[0])) { // 找到分区字段
                if (!FTCompare.IN.toString().equalsIgnoreCase(subExpArray[1])
                        && !FTCompare.EQ.toString().equalsIgnoreCase(subExpArray[1])) {
                    // 仅支持 in 和 = 的表达式筛选
                    throw new UnsupportedOperationException("Not supported yet.");
                }
                // The i-th parameter group is taken as the values of the i-th split piece, so
                // pieces and parameter groups must line up one to one in order.
                List<Object> values = Arrays.asList(exp.getValues()[i].getValues());
                shardingFieldValues.compute(subExpArray[0], (k, v) -> {
                    if (v == null) {
                        return new HashSet<>(values);
                    } else {
                        v.retainAll(values);
                        return v;
                    }
                });
            }
        }

        return shardingFieldValues;
    }

    /**
     *
     * 根据分区字段的值映射，将符合条件的字段的值转换成最终分区索引名称
     * @param shardingFieldValues 分区字段值
     * @return List<String> 由期望映射的分区字段值拼接成的分区名称集合
     *
     */
    List<String> mappingShardingIndices(Map<String, Set<Object>> shardingFieldValues) {
        if (shardingFieldValues == null || shardingFieldValues.isEmpty()) {
            return new ArrayList<>(1);
        }

        // 按分区字段顺序，每个字段映射后的值集合
        List<Set<String>> shardingElements = new ArrayList<>(shardingFieldValues.size());

        // 按照配置的分区字段顺序迭代，每个字段值转换一次，如果没有值，终止本次映射
        for (ShardingField field : getESShardingConfig().getShardingFields()) {
            Set<Object> values = shardingFieldValues.get(field.getFieldName());
            if (CollectionUtils.isEmpty(values)) {
                return new ArrayList<>(1);
            }

            // Each value is converted by the field's own mapping, and values that map to the same
            // string merge in the set.
            shardingElements.add(values.stream().map(field::map).collect(Collectors.toSet()));
        }

        // 拼接
        List<String> result = null;
        for (Set<String> element : shardingElements) {
            if (element.isEmpty()) {
                // 如果本次分区字段值为空，终止本次映射
                return new ArrayList<>(1);
            }
            if (result == null) {
                // 如果当前结果为空，即第一次遍历，就将结果初始化为当前分区字段对应值集合
                result = new ArrayList<>(element);
                continue;
            }
            // 将已有结果与当前字段的值两两组合，以连接符拼接
            List<String> tempResult = new ArrayList<>(result.size() * element.size());
            for (String key : result) {
                for (String nextKey : element) {
                    tempResult.add(key + getESShardingConfig().getDelim() + nextKey);
                }
            }
            result = tempResult;
        }

        // The result is non-null here, because init guarantees at least one sharding field and
        // every field had values.
        return result;
    }

    /**
     *
     * 根据配置的字段映射器，转换实体字段为分区索引名称
     * @param batchValue 实体的字段及值
     * @return String 分区索引名称
     *
     */
    @Override
    public String mappingShardingIndex(BatchValue batchValue) {
        // 将batchValue转换为字段名 -> 字段值的形式
        Map<String, Object> shardingFieldValue =
                Arrays.stream(batchValue.getValues()).collect(HashMap<String, Object>::new, (m, p) -> {
                    if (m.containsKey(p.getPropertyName())) {
                        throw new IllegalStateException("Duplicate key " + p.getPropertyName());
                    }
                    // Values are keyed by property name exactly as given, with no lowercasing, so
                    // names must equal the lowercase config field names to be found.
                    m.put(p.getPropertyName(), p.getValue());
                }, HashMap::putAll);
        // Fields are joined in configured order. A missing property passes null to the field's
        // map. Duplicate property names throw.
        return Arrays.stream(getESShardingConfig().getShardingFields())
                .map(x -> x.map(shardingFieldValue.get(x.getFieldName())))
                .collect(Collectors.joining(getESShardingConfig().getDelim()));
    }
}
