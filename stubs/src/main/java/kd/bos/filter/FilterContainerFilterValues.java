// Stand-in for the host platform: the values entered in a filter panel (none are entered here).
package kd.bos.filter;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Reads values written with SerializationUtils.serializeToBase64. */
    public static FilterContainerFilterValues deSerialize(String str) {
        return (FilterContainerFilterValues) SerializationUtils.deSerializeFromBase64(str);
    }

    public FilterKeyValueCollections getFastFilterValues() {
        return null;
    }

    public FilterKeyValueCollections getOtherFilterValues() {
        return null;
    }
}
