/*
 * Walks the business cash-flow item tree in bd_businessitem and formats items as display text.
 * getAllSubBusItem queries the direct children of an id and recurses into each non-leaf child,
 * while fillBusItemLabel loads the number and name of the given ids into one string.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 业务现金流类工具
 */
public class BusinessItemUtils {
    /**
     * 递归获取所有下级业务现金流ID
     * @param busItemId 业务现金流的id
     */
    public static List<Long> getAllSubBusItem(Long busItemId){
        List<Long> busItemIds = new ArrayList<Long>(10);

        // Runs one query per visited non-leaf node, so deep trees cost one round trip per level
        // and branch.
        DynamicObjectCollection busItemDyms = QueryServiceHelper.query("bd_businessitem", "id,isleaf", new QFilter[]{ new QFilter("parent.id", "=", busItemId)});

        for (DynamicObject busItemDym : busItemDyms) {
            boolean ifLeaf = busItemDym.getBoolean("isleaf");

            long id = busItemDym.getLong("id");
            if(!ifLeaf){
                List<Long> subBusItems = getAllSubBusItem(id);
                if(subBusItems.size()>0){
                    busItemIds.addAll(subBusItems);
                }
            }
            // Each child is added after its own descendants, and the starting id itself is never
            // added; a leaf child contributes only its id.
            busItemIds.add(id);
        }
        return busItemIds;
    }
    /**
     * 格式化业务现金流的
     */
    public static String fillBusItemLabel(List<Long> busItemPks){
        DynamicObject[] busItems = BusinessDataServiceHelper.load(
                "bd_businessitem", "name,number", new QFilter[]{new QFilter("id", "in", busItemPks)});
        // The result begins with a space and each item ends with "; ", e.g. " (01)A; (02)B; ".
        StringBuilder builder = new StringBuilder(" ");
        for (DynamicObject item : busItems) {
            builder.append(String.format("(%s)%s; ", item.get("number"), item.get("name")));
        }

        return builder.toString();
    }
}
