// Stand-in for the host platform: maps a sharding field value to a shard key.
package kd.bos.xdb.sharding.strategy.map.mapper;

import kd.bos.xdb.sharding.config.FieldType;

public interface ValueMapper {

    Object mapValue(int fieldIndex, String fieldName, FieldType fieldType, Object value);
}
