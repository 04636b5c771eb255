/*
 * Names a field as a key under an optional parent prop and namespace, and turns that into a dotted
 * path. The path is used to build QFilters and select lists, and to read typed values from
 * DynamicObject or Row results. A prop built from a namespace gets the ParentProp.undefined
 * sentinel as its parent. A prop built from a parent copies that parent's namespace, so every prop
 * in a chain shares the root's namespace. Path building stops recursing at the sentinel, which is
 * compared by identity.
 */
package kd.fi.bd.model.schema.property;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 字段类型，指定对应的父对象。
 *
*/
public class Prop {

    /** 属性名称 */
    private String key;

    /** 父级属性字段 */
    private final ParentProp parentProp;

    /** 命名空间 */
    private final String nameSpace;

    /**
     * A null parent leaves both namespace and parent null rather than using the undefined
     * sentinel.
     */
    public Prop(ParentProp parentProp, String key) {
        Objects.requireNonNull(key, "key cannot be null");
        if (parentProp != null) {
            this.nameSpace = parentProp.getNameSpace();
            this.parentProp = parentProp;
        } else {
            this.nameSpace = null;
            this.parentProp = null;
        }
        this.key = key;
    }

    public Prop(String nameSpace, String key) {
        Objects.requireNonNull(key, "key cannot be null");
        Objects.requireNonNull(nameSpace, "nameSpace cannot be null");
        this.nameSpace = nameSpace;
        this.key = key;
        this.parentProp = ParentProp.undefined;
    }

    @Override
    public String toString() {
        return key;
    }

    /**
     * @return 用于SQL语句的简单字段名称，对应结果集中结果的属性，例：“人员.电话”
     **/
    @SdkDeprecated
    public String toFullName() {
       // Recurses up the parents until it reaches one whose parent is the sentinel; e.g. key 电话
       // under parent 人员 (itself under undefined) gives 人员.电话.
       return parentProp != ParentProp.undefined ? String.join(".", parentProp.toFullName(), toString()) : toString();
    }

    /**
     * @return 由命名空间、父级属性全名和属性名称组成的类型名称
     **/
    public String toTypeName() {
        // An empty namespace or empty key is left out rather than producing an empty segment; e.g.
        // namespace ns, parent 人员 and key 电话 give ns.人员.电话.
        List<String> toJoin = new LinkedList<>();
        if (!StringUtils.isEmpty(nameSpace)) {
            toJoin.add(nameSpace);
        }
        if (parentProp != ParentProp.undefined) {
            toJoin.add(parentProp.toFullName());
        }
        if (!StringUtils.isEmpty(key)) {
            toJoin.add(key);
        }
        return String.join(".", toJoin);
    }

    /**
     * With no props only the id column is selected; otherwise the full names are joined with a
     * comma and a space.
     */
    public static String toSelectFieldStr(Prop... props) {
        if (props.length == 0) {
            return "id";
        }
        return Arrays.stream(props)
                .map(Prop::toFullName)
                .collect(Collectors.joining(", "));
    }

    public QFilter toFilter(String cp, Object value) {
        return new QFilter(toFullName(), cp, value);
    }

    public QFilter toFilter(Object value) {
        return toFilter("=", value);
    }

    public Long longOf(DynamicObject entityDyo) {
        return entityDyo.getLong(toFullName());
    }

    public String stringOf(DynamicObject entityDyo) {
        return entityDyo.getString(toFullName());
    }

    public Date dateOf(DynamicObject entityDyo) {
        return entityDyo.getDate(toFullName());
    }

    public Long longOf(Row entityDyo) {
        return entityDyo.getLong(toFullName());
    }

    public String stringOf(Row entityDyo) {
        return entityDyo.getString(toFullName());
    }

    public Integer integerOf(Row entityDyo) {
        return entityDyo.getInteger(toFullName());
    }

    public Boolean booleanOf(Row entityDyo) {
        return entityDyo.getBoolean(toFullName());
    }

    public BigDecimal decimalOf(Row entityDyo) {
        return entityDyo.getBigDecimal(toFullName());
    }

    public Date dateOf(Row entityDyo) {
        return entityDyo.getDate(toFullName());
    }

    protected String getNameSpace() {
        return nameSpace;
    }

    /**
     * override key，谨慎使用
     */
    public void overrideKey(String key) {
        // The key takes part in equals and hashCode, so changing it on a prop already stored in a
        // hash-based collection leaves that prop under its old hash.
        Objects.requireNonNull(key, "key cannot be null");
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        // Uses getClass rather than instanceof, so a Prop and a ParentProp with the same key,
        // parent and namespace are never equal.
        if (o == null || getClass() != o.getClass()) { return false; }

        Prop prop = (Prop) o;

        // parentProp and nameSpace may be null (e.g. props under ParentProp.undefined)
        return key.equals(prop.key)
                && Objects.equals(parentProp, prop.parentProp)
                && Objects.equals(nameSpace, prop.nameSpace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, parentProp, nameSpace);
    }
}
