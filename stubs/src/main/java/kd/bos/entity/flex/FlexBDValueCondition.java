// Stand-in for the host platform: a stored filter restricting the base data values of an assist dimension.
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    /** Called by JSON deserialization (SerializationUtils.fromJsonString in FlexFilterUtil). */
    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
