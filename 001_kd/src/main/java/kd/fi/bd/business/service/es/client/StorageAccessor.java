package kd.fi.bd.business.service.es.client;

import java.util.Map;

import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.storage.FilterField;
import kd.bos.fulltext.storage.Storage;
import kd.bos.fulltext.storage.StorageFactory;

/**
 * {@link Storage}访问工具
 */
public class StorageAccessor {

	/**
	 * Type name and field used to select a single entity's rows within a shared data index.
	 */
	private static final String T_DATA = "t_data";
	private static final String ENTITYNAME = "entityname";

	/**
	 * 根据指定的引擎获取存储实例
	 *
	 * @param mainIndex
	 *            引擎主索引名
	 * @return 存储实例
	 */
	public static Storage getStorage(String mainIndex) {
		return StorageFactory.getStorage(mainIndex);
	}

	/**
	 * 清除指定实体的数据
	 *
	 * @param storage
	 *            存储实例
	 * @param mainIndex
	 *            引擎主索引
	 * @param dataIndexName
	 *            引擎数据索引
	 */
	public static void clearData(Storage storage, String mainIndex, String dataIndexName) {
		// Matches rows whose entity name equals the main index, leaving other entities' data in
		// the same index untouched.
		storage.deleteByQuery(dataIndexName, T_DATA,
				new FilterField(ENTITYNAME, FTCompare.EQ.toString(), new Object[] { mainIndex }));
	}

	/**
	 * 创建索引
	 *
	 * @param storage
	 *            存储实例
	 * @param dataIndexName
	 *            索引名
	 * @param indexSettings
	 *            索引配置
	 */
	public static void createIndex(Storage storage, String dataIndexName, Map<String, Integer> indexSettings) {
		storage.createIndex(dataIndexName, indexSettings);
	}

	/**
	 * 根据索引名更新索引设置
	 *
	 * @param storage
	 *            存储实例
	 * @param dataIndexName
	 *            索引名称
	 * @param indexSettings
	 *            索引设置
	 */
	public static void updateIndexSettings(Storage storage, String dataIndexName, Map<String, Integer> indexSettings) {
		storage.updateIndexSetting(dataIndexName, indexSettings);
	}
}
