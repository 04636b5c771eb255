/*
 * Holds a flex property name and the set of values to filter it by. From that set it derives
 * whether to match all values or only zero, and from the resolved FlexProperty whether the
 * property has no value source.
 */
package kd.fi.bd.business.vo;

import java.beans.Transient;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.FlexUtils;

/**
 * 核算项目属性及其取值
 */
public class AssistFilterEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;

    /**
     * Field initializers run before this body, so the passed set replaces the default HashSet;
     * passing null makes isQueryAll true and isQueryZero false.
     */
    public AssistFilterEntry(String property, Set<Object> filterVals, FlexProperty flexProperty) {
        this.property = property;
        this.filterVals = filterVals;
        this.flexProperty = flexProperty;
    }

    public AssistFilterEntry() {
    }

    /**
     * 核算项目的过滤值集合
     */
    private Set<Object> filterVals = new HashSet<>(8);

    private transient FlexProperty flexProperty;

    @Transient
    public boolean isManualAssist() {
        return StringUtils.isEmpty(getFlexProperty().getValueSource());
    }

    /**
     * 是否查0值
     */
    @Transient
    public boolean isQueryZero() {
        // A Long 0 and an Integer 0 never equal each other, so both are checked; {0L} gives true,
        // {0L, 5L} gives false.
        return filterVals != null && filterVals.size() == 1
                && (filterVals.contains(0L) || filterVals.contains(0) || filterVals.contains(""));
    }

    /**
     * 是否查所有值，即过滤值为空
     */
    @Transient
    public boolean isQueryAll() {
        return CollectionUtils.isEmpty(filterVals);
    }

    public String getProperty() {
        return property;
    }

    public Set<Object> getFilterVals() {
        return filterVals;
    }

    public void setFilterVals(Set<Object> filterVals) {
        this.filterVals = filterVals;
    }

    @Transient
    public FlexProperty getFlexProperty() {
        if (this.flexProperty == null) {
            // Looked up once and then cached; the field is transient, so after deserialization it
            // is null and is looked up again here.
            this.flexProperty = FlexUtils.getFlexProperty(property);
        }
        return flexProperty;
    }

    @Override
    public String toString() {
        return BDUtil.toJsonStr(this);
    }
}
