// Stand-in for the host platform's AbstractValueMapper.
package kd.bos.xdb.sharding.strategy.map.mapper;

public class AbstractValueMapper {
}
