// Stand-in for the host platform: the values entered in a filter panel (fast filter and the other filters).
package kd.bos.filter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient FilterKeyValueCollections fastFilterValues;
    private transient FilterKeyValueCollections otherFilterValues;

    /** Reads values written with SerializationUtils.serializeToBase64. */
    public static FilterContainerFilterValues deSerialize(String str) {
        return (FilterContainerFilterValues) SerializationUtils.deSerializeFromBase64(str);
    }

    public FilterKeyValueCollections getFastFilterValues() {
        return fastFilterValues;
    }

    public void setFastFilterValues(FilterKeyValueCollections fastFilterValues) {
        this.fastFilterValues = fastFilterValues;
    }

    public FilterKeyValueCollections getOtherFilterValues() {
        return otherFilterValues;
    }

    public void setOtherFilterValues(FilterKeyValueCollections otherFilterValues) {
        this.otherFilterValues = otherFilterValues;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        write(out, fastFilterValues);
        write(out, otherFilterValues);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        fastFilterValues = read(in);
        otherFilterValues = read(in);
    }

    private static void write(ObjectOutputStream out, FilterKeyValueCollections values) throws IOException {
        out.writeObject(values == null ? null : values.getFilterKey());
        out.writeObject(values == null ? null : new ArrayList<>(values.getFilterValueCollection()));
    }

    @SuppressWarnings("unchecked")
    private static FilterKeyValueCollections read(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String filterKey = (String) in.readObject();
        List<Map<String, List<Object>>> entries = (List<Map<String, List<Object>>>) in.readObject();
        if (entries == null) {
            return null;
        }
        FilterKeyValueCollections values = new FilterKeyValueCollections(filterKey);
        values.getFilterValueCollection().addAll(entries);
        return values;
    }
}
