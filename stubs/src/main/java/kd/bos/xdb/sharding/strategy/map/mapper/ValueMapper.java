// Stand-in for the host platform's ValueMapper.
package kd.bos.xdb.sharding.strategy.map.mapper;

public class ValueMapper {
}
