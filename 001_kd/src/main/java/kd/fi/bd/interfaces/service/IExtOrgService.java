package kd.fi.bd.interfaces.service;

import java.util.List;

/**
 * description: 组织接口
 */
public interface IExtOrgService {
    /**
     * 获取参数组织的所有上级组织
     *
     * @param bosOrgType
     * @param orgIds
     * @param isIncludeSelf 是否把出入参集合本身的那些组织也放到结果里
     * @return
     */
    List<Long> getAllSuperiorOrgs(String bosOrgType, Long orgIds, boolean isIncludeSelf);

    /**
     * 获取参数组织的所有下级组织
     *
     * @param bosOrgType
     * @param orgIds
     * @param isIncludeSelf 是否把出入参集合本身的那些组织也放到结果里
     * @return
     */
    List<Long> getAllSubordinateOrgs(String bosOrgType, Long orgIds, boolean isIncludeSelf);

    /**
     * 判断组织是否为末级组织
     *
     * @param bosOrgType
     * @param orgId
     * @return
     */
    boolean isLeafOrg(Long bosOrgType, Long orgId);
}
