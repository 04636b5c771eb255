/*
 * Holds per-thread filter conditions on sharding fields, grouped by main index, in a stack of
 * contexts linked through parent. Each create call makes the new context current and remembers the
 * previous one. close pops back to that previous context, or clears the thread slot when there was
 * none. Contexts must therefore be closed in reverse order of creation, as try-with-resources
 * does. Readers fetch the current context with get and its conditions with getConditions.
 */
package kd.fi.bd.business.service.es.shard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.hint.HintCondition;

/**
 * <h3>ES分区上下文</h3>
 * <p>按主索引记录分区字段的过滤条件，用于计算期望映射的分区索引</p>
 */
public class ESShardingHintContext implements AutoCloseable {
    /**
     * ESShardingHintContext 的 ThreadLocal
     */
    private static final ThreadLocal<ESShardingHintContext> th = ThreadLocals.create();

    /**
     * 上层分区上下文，关闭当前上下文时恢复
     */
    private transient ESShardingHintContext parent;

    /**
     *
     * 创建其分区上下文
     * @return ESShardingHintContext 新建并设为当前的分区上下文
     *
     */
    public static ESShardingHintContext create() {
        // A new context starts empty, and the parent's conditions are not inherited, so lookups
        // see only the innermost context.
        ESShardingHintContext context = new ESShardingHintContext();
        // 注册父级分区上下文
        context.parent = th.get();
        // 注册子级分区上下文
        th.set(context);
        return context;
    }

    /**
     *
     * 创建其分区上下文
     * @param mainIndex 主索引名称
     * @param conditions 分区实体属性字段的过滤条件,用于创建新的分区上下文条件
     * @return ESShardingHintContext 新建并设为当前的分区上下文
     *
     */
    public static ESShardingHintContext create(String mainIndex, HintCondition... conditions) {
        // Conditions are added before the context becomes current, so other code on this thread
        // never sees it half filled.
        ESShardingHintContext context = new ESShardingHintContext();
        // 注册父级分区上下文
        context.parent = th.get();

        // 添加分区属性字段条件
        context.addConditions(mainIndex, conditions);

        // 注册子级分区上下文
        th.set(context);
        return context;
    }

    /**
     *
     * 获取当前的分区上下文
     * @return ESShardingHintContext 初始为null
     *
     */
    public static ESShardingHintContext get() {
        return th.get();
    }

    /**
     * 索引对应的分区属性条件
     */
    private final Map<String, List<HintCondition>> indexConditions = new HashMap<>();

    /**
     *
     * 添加分区属性字段的条件
     * @param mainIndex 主索引名称
     * @param conditions 分区实体属性字段的过滤条件
     *
     */
    public void addConditions(String mainIndex, HintCondition... conditions) {
        // A null or empty array adds nothing and creates no map entry. Repeated calls for one
        // index append, keeping duplicates.
        if (ArrayUtils.isNotEmpty(conditions)) {
            indexConditions.computeIfAbsent(mainIndex, k -> new ArrayList<>()).addAll(Arrays.asList(conditions));
        }
    }

    /**
     * get indexConditions of mainIndex
     */
    public List<HintCondition> getConditions(String mainIndex) {
        // Returns null for an index that has no conditions in this context.
        return indexConditions.get(mainIndex);
    }

    @Override
    public void close() {
        // This restores the parent recorded at creation, whatever context is current now.
        if (parent != null) {
            th.set(parent);
        } else {
            // 没有父级分区上下文时，清除当前线程的分区上下文
            th.remove();
        }
    }
}
