/*
 * Post-processes each page of rows from the base ListDataProvider and derives two display columns
 * from the detail category field. For each row it looks up AccountPropDetail by the detail
 * category type and writes that enum's check category, or an empty string when no enum matches. It
 * also copies the raw type into the help column. Each derived column is filled only when the
 * list's row type contains that property, and a page without the detail category field is returned
 * untouched.
 */
package kd.fi.bd.formplugin.account.check;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bd.enums.AccountPropDetail;

/**
 * 科目健康检查结果列表数据：按明细分类补充列表中的检查大类与明细分类快速选择列
 */
public class AccountCheckListDataProvider extends ListDataProvider {

    private static final String DETAIL_CATEGORY = "entryentity.detailcategory";

    private static final String CHECK_CATEGORY = "checkcategory";

    private static final String DETAIL_CATEGORY_HELP = "detailcategoryhelp";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }
        DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
        // 列表未展示明细分类时无从推算
        if (!properties.containsKey(DETAIL_CATEGORY)) {
            return rows;
        }
        // Property presence is checked once per page rather than per row, because every row in the
        // collection shares one dynamic object type.
        boolean hasCategory = properties.containsKey(CHECK_CATEGORY);
        boolean hasDetailHelp = properties.containsKey(DETAIL_CATEGORY_HELP);
        for (DynamicObject row : rows) {
            String detailType = row.getString(DETAIL_CATEGORY);
            AccountPropDetail detail = AccountPropDetail.getEnumByType(detailType);
            if (hasCategory) {
                row.set(CHECK_CATEGORY, Objects.isNull(detail) ? "" : detail.getCheckCategory());
            }
            if (hasDetailHelp) {
                row.set(DETAIL_CATEGORY_HELP, detailType);
            }
        }
        return rows;
    }
}
