// Stand-in for the host platform: the query a list runs (entity, filters, order).
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private String entityName;
    private QFilter[] filters = new QFilter[0];
    private String orderBys = "";

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    /** Order fields, comma separated (e.g. "number asc,id"). */
    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
