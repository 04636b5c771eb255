/*
 * Keeps one TreeNodeRelation per (self, parent) pair for the current thread, so repeated requests
 * for the same pair return the same instance. get() creates the factory lazily and stores it in
 * ThreadCache under a fixed key, so later calls on that thread reuse the same map.
 */
package kd.fi.bd.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;

/**
 * 树节点唯一关系缓存
 */
public class TreeNodeRelationFactory {
	private static final String CACHE_KEY = "kd.fi.bd.util.TreeNodeRelationFactory";
	private Map<String, BiTreeNode.TreeNodeRelation> factory;

	public TreeNodeRelationFactory() {
		factory = new HashMap<>(1024);
	}

	public static TreeNodeRelationFactory get() {
		Object value = ThreadCache.get(CACHE_KEY);
		if (null == value) {
			TreeNodeRelationFactory result = new TreeNodeRelationFactory();
			ThreadCache.put(CACHE_KEY, result);
			return result;
		} else {
			return (TreeNodeRelationFactory) value;
		}
	}

	/**
	 * 创建树节点,保证关系的唯一，避免重复查询和创建.
	 *
	 * @param self    树节点ID
	 * @param parent 父节点ID
	 */
	public BiTreeNode.TreeNodeRelation<Long> getTreeNodeRelation(Long self, Long parent) {
		StringBuilder uniqueBuilder = new StringBuilder();
		// Example: self 12 with parent 3 gives key "12_3"; a null id is appended as "null", so
		// self 12 with no parent gives "12_null".
		uniqueBuilder.append(self);
		// 分隔符避免不同ID组合拼接出相同的键
		uniqueBuilder.append('_');
		uniqueBuilder.append(parent);
		String uniqueKey = uniqueBuilder.toString();
		// A new relation is built on every call, but putIfAbsent keeps only the first one stored
		// for the key, and that stored instance is the one returned.
		factory.putIfAbsent(uniqueKey, new BiTreeNode.TreeNodeRelation<>(self, parent));
		return factory.get(uniqueKey);
	}

}
