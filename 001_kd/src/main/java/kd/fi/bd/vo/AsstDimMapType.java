/*
 * Serializable assist dimension used in account mapping. It holds an id, an assist item type kept
 * only for debugging, the dimension's field mappings, and pre-aggregated dimension data entries.
 * Both lists start empty and are final and public, so callers fill them directly.
 */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 辅助核算维度
 * classname:AsstDimMapType
 *
 */
public class AsstDimMapType implements Serializable {

    private static final long serialVersionUID = 7589803422891472849L;
    private Long id;
    /**
     * 不用于对照逻辑，调试用
     */
    private AsstactType asstactType;

    /**
     * 维度内字段映射
     */
    public final List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();
    /**
     * 问题：字段和维度的关联却保存在辅助颖度内，为了兼容维度多字段则提前做聚合提供维度用于对照的数据结构
     */
    public final List<AsstDimMapTypeEntry> entrys = new ArrayList<>();

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AsstactType getAsstactType() {
        return this.asstactType;
    }

    public void setAsstactType(AsstactType asstactType) {
        this.asstactType = asstactType;
    }
}
