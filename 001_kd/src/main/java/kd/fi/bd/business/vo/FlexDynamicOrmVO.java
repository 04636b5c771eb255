/*
 * Mutable holder that bundles a MainEntityType with a list of QFilter conditions and a list of
 * field names to select, so the three travel together as one value. Neither list is copied, so the
 * holder shares them with whoever built it.
 */
package kd.fi.bd.business.vo;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FlexDynamicOrmVO {

    private MainEntityType mainEntityType;

    private List<QFilter> filters;

    private List<String> selectFields;

    public FlexDynamicOrmVO(MainEntityType mainEntityType, List<QFilter> filters, List<String> selectFields) {
        this.mainEntityType = mainEntityType;
        this.filters = filters;
        this.selectFields = selectFields;
    }

    /**
     * Does exactly what the constructor does and adds no validation, so null arguments are
     * accepted.
     */
    public static FlexDynamicOrmVO of(MainEntityType mainEntityType, List<QFilter> filters, List<String> selectFields) {
        return new FlexDynamicOrmVO(mainEntityType, filters, selectFields);
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }
}
