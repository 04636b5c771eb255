/*
 * Declares two comparisons between a group's original and current entry collections, reporting
 * whether entries were removed or added.
 */
package kd.fi.bd.interfaces.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDescAsstactTypeGroupService {



    /**
     * 是否删除分组内辅助属性
     */
    boolean isDeleteEntry(DynamicObjectCollection orginEntityDatas, DynamicObjectCollection entityDatas);



    /**
     * 是否增加分组内辅助属性
     */
    boolean isAddEntry(DynamicObjectCollection orginEntityDatas, DynamicObjectCollection entityDatas);

}
