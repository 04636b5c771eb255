// Stand-in for the host platform: reads assist dimensions (bd_asstacttype rows in the data store) as FlexProperty.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexEntityMetaUtils {
    private static final String ENTITY = "bd_asstacttype";
    private static final String FIELDS = "id,flexfield,name,valuetype,valuesource.number,assistanttype.id";

    /** The dimension with the given flex field, or null. */
    public static FlexProperty getFlexProperty(String flexField) {
        List<FlexProperty> list = query(new QFilter("flexfield", "=", flexField));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The dimensions with the given ids. */
    public static List<FlexProperty> getFlexProperty(List<Long> ids) {
        return query(new QFilter("id", "in", ids));
    }

    private static List<FlexProperty> query(QFilter filter) {
        List<FlexProperty> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{filter})) {
            FlexProperty prop = new FlexProperty();
            prop.setId(row.getLong("id"));
            prop.setFlexField(row.getString("flexfield"));
            prop.setGLName(row.getString("name"));
            prop.setValueType(row.getString("valuetype"));
            prop.setValueSource(row.getString("valuesource.number"));
            prop.setAssistantType(row.getString("assistanttype.id"));
            list.add(prop);
        }
        return list;
    }
}
