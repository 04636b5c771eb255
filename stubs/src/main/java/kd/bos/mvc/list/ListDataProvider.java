// Stand-in for the host platform: reads one page of list rows of an entity through the query service.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityId;
    private List<ListField> listFields = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private final QueryBuilder queryBuilder = new QueryBuilder();
    private final QueryResult queryResult = new QueryResult();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** Rows start .. start + limit - 1 of the entity's rows passing the filters, with the list fields. */
    public DynamicObjectCollection getData(int start, int limit) {
        if (entityId == null) {
            return new DynamicObjectCollection();
        }
        StringBuilder fields = new StringBuilder("id");
        for (ListField field : listFields) {
            if (!"id".equals(field.getFieldName())) {
                fields.append(',').append(field.getFieldName());
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, fields.toString(),
                qFilters.toArray(new QFilter[0]), orderBy);
        queryResult.setDataCount(rows.size());
        // list rows are typed by the entity type with the list's fields, as list plug-ins read it from the page
        DynamicObjectType type = rows.getDynamicObjectType() instanceof MainEntityType ? rows.getDynamicObjectType()
                : listType(rows.getDynamicObjectType());
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        for (int i = Math.max(start, 0); i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    private MainEntityType listType(DynamicObjectType queryType) {
        MainEntityType type;
        try {
            type = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId).clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        for (IDataEntityProperty field : queryType.getProperties()) {
            if (!type.getProperties().containsKey(field.getName())) {
                type.addProperty(new DynamicSimpleProperty(field.getName(), field.getPropertyType(), null));
            }
        }
        return type;
    }

    /** The number of rows of the last query. */
    public int getMaxCount() {
        return queryResult.getDataCount();
    }
}
