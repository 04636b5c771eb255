// Stand-in for the host platform: turns a stored filter condition into a QFilter (rows joined with "and").
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType mainEntityType;
    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType mainEntityType, FilterCondition filterCondition) {
        this.mainEntityType = mainEntityType;
        this.filterCondition = filterCondition;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void buildFilter() {
        qFilter = null;
        if (filterCondition == null || filterCondition.getFilterRow() == null) {
            return;
        }
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            CompareTypeEnum type = CompareTypeEnum.fromId(row.getCompareType());
            String op = type == null ? "=" : type.getOperator();
            List<Object> values = new ArrayList<>();
            if (row.getValue() != null) {
                for (FilterValue value : row.getValue()) {
                    values.add(value.getValue());
                }
            }
            Object value = "in".equals(op) || "not in".equals(op) ? values : (values.isEmpty() ? null : values.get(0));
            QFilter rowFilter = new QFilter(row.getFieldName(), op, value);
            qFilter = qFilter == null ? rowFilter : qFilter.and(rowFilter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
