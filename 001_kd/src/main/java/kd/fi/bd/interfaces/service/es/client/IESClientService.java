package kd.fi.bd.interfaces.service.es.client;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import kd.fi.bd.business.service.es.client.ESIndexSettings;

/**
 * ES客户端服务（会计核算专用） - 接口
 */
public interface IESClientService {

    /**
     * 获取ES索引数据更新器。用于增、删、改数据。
     *
     * @return
     * @throws IllegalArgumentException 如果entityNumber为空或者指定实体不存在
     * @throws IllegalStateException    如果当前实体无法进行ES索引
     */
    IESUpdater getUpdater(String entityNumber);

    /**
     * 获取ES索引查询器。用于各种数据查询。
     *
     * @return
     * @throws IllegalArgumentException 如果entityNumber为空或者指定实体不存在
     * @throws IllegalStateException    如果当前实体无法进行ES索引
     */
    IESQuery getQuery(String entityNumber);

    /**
     * 获取主索引的全名
     *
     * @throws IllegalArgumentException 如果entityNumber为空或者或指定实体不存在
     * @throws IllegalStateException    如果当前实体无法进行ES索引
     */
    String getMainDataIndexFullName(String entityNumber);

    /**
     * 检查ES索引是否存在
     *
     * @param entityNumber
     * @param indexFullName
     * @throws IllegalArgumentException 如果entityNumber为空或者或指定实体不存在
     * @throws IllegalStateException    如果当前实体无法进行ES索引
     */
    boolean isIndexExists(String entityNumber, String indexFullName);

    /**
     * 创建ES索引
     *
     * @param entityNumber
     * @param indexFullName
     * @param settings
     * @throws IllegalArgumentException 如果entityNumber为空或者索引已存在，或者settings为null
     * @throws IllegalStateException    如果当前实体无法进行ES索引
     */
    void createIndex(String entityNumber, String indexFullName, ESIndexSettings settings);

    /**
     * 获取对应实体的所有数据索引
     *
     * @param entityNumber
     * @param indexPrefix
     * @throws IllegalArgumentException 如果entityNumber为空
     */
    String[] getDataIndices(String entityNumber, String indexPrefix);

    /**
     * 删除实体索引和主索引。如果对应实体没有任何索引则自动忽略。
     *
     * @param entityNumber
     * @param indexFullNames 索引名字列表，为空代表所有索引均要删除(*星)
     */
    boolean deleteIndex(String entityNumber, Collection<String> indexFullNames);

    /**
     * 获取ES服务配置
     *
     * @param serverName server名称
     * @return 服务配置项
     */
    Optional<Map<String, String>> getServerConfig(String serverName);
}
