/*
 * Wraps one stored sharding config record and parses it once, in the constructor, into extension
 * properties, ordered sharding field definitions, a delimiter and index settings. The params text
 * is read in java.util.Properties format, and the same properties feed the delimiter, the index
 * settings and each field's optional value mapper. The fields text "name:type,name:type" becomes
 * the ShardingField array in its written order, which later fixes the order of parts in an index
 * name. The index mapper is not built here; it stays null until setMapper is called.
 */
package kd.fi.bd.business.service.es.shard;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.strategy.map.mapper.AbstractValueMapper;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;
import kd.fi.bd.business.service.es.client.ESIndexSettings;
import kd.fi.bd.business.service.es.exp.ESErrorCode;
import kd.fi.bd.business.vo.es.shard.ESShardingConfigVO;
import kd.fi.bd.interfaces.service.es.shard.IESShardingIndexMapper;

/**
 * <h3>ES分区配置信息包装类</h3>
 * <p>关键参数：</p>
 * <p>delim: String类型，不同分区字段名拼接成ES索引的连接符</p>
 * <p>shardingFields: ShardingField类型数组，分区字段定义，按顺序拼接成ES索引名</p>
 * <p>indexSettings: ESIndexSettings类型，索引的配置信息，例如主副本数量、分区数、mapping信息等</p>
 * <p>mapper: 索引映射策略，{@link IESShardingIndexMapper} 的实现类，根据 delim，indexSettings，shardingFields等属性，将分区字段的值映射成分区索引名称</p>
 * <p>注：shardingFields数组里的 {@link ShardingField} 可能含有字段值处理策略 valueMapper</p>
 * <p>注：目前只支持一种索引映射策略 {@link ESShardingIndexFieldMapper}</p>
 */
public class ESShardingConfig {
    /**
     * 分区配置版本的数据库模型
     */
    private final ESShardingConfigVO config;

    /**
     * 分区配置的版本的拓展参数属性
     */
    private Properties properties;

    /**
     * 分区字段拼接成索引的连接符
     */
    private String delim;

    /**
     * 分区字段定义数组
     */
    private ShardingField[] shardingFields;

    /**
     * 该索引对应的ES索引配置信息
     */
    private ESIndexSettings indexSettings;

    /**
     * 根据分区字段的值映射成ES索引
     */
    private IESShardingIndexMapper mapper;

    /**
     *
     * 根据配置的ESShardingConfigVO创建配置包装信息
     * @param config ESShardingConfigVO对象
     */
    public ESShardingConfig(ESShardingConfigVO config) {
        // Parsing runs inside the constructor, so an empty fields definition or a bad mapper class
        // fails construction and no half-built object escapes.
        this.config = config;
        init();
    }

    /**
     * get properties
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * get delim
     */
    public String getDelim() {
        return delim;
    }

    /**
     * get shardingFields
     */
    public ShardingField[] getShardingFields() {
        // The internal array itself is returned, so any change a caller makes to it changes this
        // config.
        return shardingFields;
    }

    /**
     * get indexSettings
     */
    public ESIndexSettings getIndexSettings() {
        return indexSettings;
    }

    /**
     * get mapper
     */
    public IESShardingIndexMapper getMapper() {
        return mapper;
    }

    /**
     * set mapper
     */
    public void setMapper(IESShardingIndexMapper mapper) {
        // The config service calls this right after construction, so cached configs always carry a
        // mapper.
        this.mapper = mapper;
    }

    /***
     * 初始化shardingFields, delim, indexSettings
     */
    private void init() {
        // 解析扩展属性properties
        properties = new Properties();
        // Null or empty params leave the properties empty, so every setting falls back to its
        // default.
        if (StringUtils.isNotEmpty(config.getParams())) {
            try {
                // A StringReader over a string already in memory is the only source here, and any
                // IOException is rethrown unchecked.
                properties.load(new StringReader(config.getParams()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // 解析分区字段，格式：字段名:字段类型,字段名:字段类型
        String fields = config.getFields();
        if (StringUtils.isEmpty(fields)) {
            throw new KDException(ESErrorCode.ES_SHARDING_FIELDS_EMPTY, config.getMainIndex());
        }
        // For example, "f1 : t1, f2:t2" gives the pairs ["f1 ", " t1"] and [" f2", "t2"]. An entry
        // with no ":" has no second element and fails below.
        List<String[]> fieldList = Arrays.stream(fields.split(",")).map(x -> x.split(":")).collect(Collectors.toList());
        shardingFields = new ShardingField[fieldList.size()];
        for (int i = 0; i < fieldList.size(); i++) {
            String[] field = fieldList.get(i);
            // The name is trimmed and lowercased, and the type is trimmed and uppercased to match
            // a FieldType constant. The position i is passed on so the matching "p<i>.valueMapper"
            // property is used.
            shardingFields[i] = new ShardingField(i, field[0].trim().toLowerCase(), FieldType.valueOf(field[1].trim().toUpperCase()), createValueMapper(i));
        }

        // 解析分区连接符
        delim = properties.getProperty("delim", "_");
        if (shardingFields.length > 1 && StringUtils.isEmpty(delim)) {
            throw new KDException(ESErrorCode.ES_SHARDING_DELIM_EMPTY, config.getMainIndex());
        }

        // 解析索引配置信息
        indexSettings = ESIndexSettings.create(config.getMainIndex(), properties);
    }

    /**
     * 创建字段值映射策略
     */
    private ValueMapper createValueMapper(int paramIndex) {
        // Field 0 looks up "p0.valueMapper", field 1 looks up "p1.valueMapper", and so on.
        String valueMapperKey = "p" + paramIndex + ".valueMapper";
        String clazzName = properties.getProperty(valueMapperKey);
        if (StringUtils.isNotEmpty(clazzName)) {
            try {
                Class<?> clazz = Class.forName(clazzName.trim());
                // Subclasses of AbstractValueMapper must offer a constructor taking a Map of their
                // own sub-properties. Any other class needs a no-argument constructor.
                if (AbstractValueMapper.class.isAssignableFrom(clazz)) {
                    Map<String, String> mapperParams = new HashMap<>();
                    Set<String> propertyNames = properties.stringPropertyNames();
                    for (String propertyName : propertyNames) {
                        if (propertyName.startsWith(valueMapperKey + ".")) {
                            // For example, "p0.valueMapper.k=v" passes the entry k -> v to field
                            // 0's mapper, with the prefix and dot stripped.
                            mapperParams.put(propertyName.substring(valueMapperKey.length() + 1), properties.getProperty(propertyName));
                        }
                    }
                    return (ValueMapper) clazz.getConstructor(Map.class).newInstance(mapperParams);
                } else {
                    return (ValueMapper) clazz.newInstance();
                }
            } catch (Exception e) {
                // The wrapper is unwrapped so that an exception thrown inside the mapper's
                // constructor surfaces itself, not the reflection wrapper.
                if (e instanceof InvocationTargetException) {
                    Throwable target = ((InvocationTargetException) e).getTargetException();
                    throw ExceptionUtil.wrap(target);
                }
                throw ExceptionUtil.wrap(e);
            }
        }

        // With no mapper configured, the field is built with a null value mapper.
        return null;
    }
}
