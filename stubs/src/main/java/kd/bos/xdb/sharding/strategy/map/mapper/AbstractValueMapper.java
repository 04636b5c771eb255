// Stand-in for the host platform: a value mapper configured by a map of parameters.
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Map;

public abstract class AbstractValueMapper implements ValueMapper {

    protected final Map<String, String> params;

    public AbstractValueMapper(Map<String, String> params) {
        this.params = params;
    }
}
