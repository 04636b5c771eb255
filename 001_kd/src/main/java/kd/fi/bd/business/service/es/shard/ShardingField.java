/*
 * Holds one sharding field's position, name, type and optional ValueMapper, and turns a value of
 * that field into the string used to pick a shard.
 */
package kd.fi.bd.business.service.es.shard;

import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;

public class ShardingField {
    private final int index;
    private final String fieldName;
    private final FieldType fieldType;
    private final ValueMapper valueMapper;

    public ShardingField(int index, String fieldName, FieldType fieldType, ValueMapper valueMapper) {
        this.index = index;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.valueMapper = valueMapper;
    }

    public int getIndex() {
        return index;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public ValueMapper getValueMapper() {
        return valueMapper;
    }

    /**
     * Without a mapper the raw value is stringified, so null gives "null"; with one, the mapper's
     * result is stringified the same way.
     */
    public String map(Object value) {
        if (getValueMapper() == null) {
            return String.valueOf(value);
        }
        return String.valueOf(getValueMapper().mapValue(getIndex(), getFieldName(), getFieldType(), value));
    }

}
