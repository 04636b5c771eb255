package kd.fi.bd.interfaces.service;

import java.util.Collection;

import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;

/**
 * Builds dynamic ORM filter data for flexible assist properties, either on an entry entity or on a
 * sub-entry under an entry.
 */
public interface IFlexDynamicOrmBuildService {

    /**
     * 组装分录辅助属性的过滤条件，直接作用于分录上
     *
     * @param entityName          分录实体标识
     * @param assistFilterEntries 辅助属性过滤条件
     * @param leftJoin            连接类型
     * @param needAssistInfo      是否需要返回辅助属性信息
     * @return FlexDynamicOrmVO
     */
    FlexDynamicOrmVO buildDynamicORMAssistOnEntity(String entityName, Collection<AssistFilterEntry> assistFilterEntries, OrmJoinType leftJoin,
                                                   boolean needAssistInfo);

    /**
     * 组装分录下分录辅助属性的过滤条件，直接作用于分录下的分录上
     *
     * @param entityName          分录实体标识
     * @param assistFilterEntries 辅助属性过滤条件
     * @param leftJoin            连接类型
     * @param needAssistInfo      是否需要返回辅助属性信息
     * @param entryKey            分录下分录字段标识
     * @return FlexDynamicOrmVO
     */
    FlexDynamicOrmVO buildDynamicORMAssistOnEntryEntity(String entityName, Collection<AssistFilterEntry> assistFilterEntries, OrmJoinType leftJoin,
                                                        boolean needAssistInfo, String entryKey);


}
