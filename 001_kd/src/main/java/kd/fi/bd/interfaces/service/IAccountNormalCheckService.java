/*
 * Declares one boolean check run against a single account DynamicObject.
 */
package kd.fi.bd.interfaces.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAccountNormalCheckService {


    /**
     * 限制科目重复性属性
     * @param account 科目
     */
    boolean checkCashProp(DynamicObject account);

}
