/*
 * Base for models holding three typed values, v1 to v3, that load from and write to platform
 * DynamicObjects and serialize as a compact positional array through getV and setV. Subclasses
 * override the fetch and write hooks and implement updateValueArray to read an array back. They
 * can also override serializedArrayStartPos to reserve leading slots, after which getArraySize and
 * appendSerializedArray place v1 to v3. The remaining protected helpers delegate to IDataValueUtil
 * to read typed values from a positional array or from a named DynamicObject property.
 */
package kd.fi.bd.model.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bd.util.data.IDataValueUtil;

/**
 * 基础模型类
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class AbstractBaseModel<V1, V2, V3> implements IJsonArraySerialization {

    /**
     * Needed because IJsonArraySerialization extends Serializable. Changing it makes previously
     * serialized instances unreadable.
     */
    private static final long serialVersionUID = 7006106276200369907L;

    /**
     * v1 to v3 are hidden from both fastjson and Jackson bean output, so they travel only through
     * the array that getV returns.
     */
    @JSONField(serialize = false)
    @JsonIgnore
    protected V1 v1;
    @JSONField(serialize = false)
    @JsonIgnore
    protected V2 v2;
    @JSONField(serialize = false)
    @JsonIgnore
    protected V3 v3;


    public AbstractBaseModel() {
        initialization();
    }

    /**
     * Calls the abstract updateValueArray from the constructor. The subclass override therefore
     * runs before that subclass's own field initializers and constructor body, which then replace
     * anything it assigned to initialized fields.
     */
    public AbstractBaseModel(Object[] v) {
        initialization();
        // Unlike setV, this path applies no length check and passes a null array straight to
        // updateValueArray.
        updateValueArray(v);
    }

    public AbstractBaseModel(V1 v1, V2 v2, V3 v3) {
        initialization();
        // Values are stored as given, including nulls.
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    public AbstractBaseModel(JSONArray jsonArray) {
        initialization();
        // A null array leaves v1 to v3 null.
        initFromJsonArray(jsonArray);
    }

    /**
     * Empty private hook run first by every constructor. Being private, it cannot be overridden.
     */
    private void initialization() {
    }

    /**
     * 从动态数据对象中加载数据实体属性中的信息（子类可以覆盖）
     */
    public void loadFromDynamicObject(final DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        // A null source skips loading entirely. Otherwise base values are fetched before the other
        // values, and only when the flag is set.
        if (sourceDynamicObject != null) {
            if (fetchBaseValue) {
                fetchBaseValueFromDynamicObject(sourceDynamicObject);
            }
            fetchValueFromDynamicObject(sourceDynamicObject);
        }
    }

    public void loadFromDynamicObject(final DynamicObject sourceDynamicObject) {
        // Defaults to loading base values as well.
        loadFromDynamicObject(sourceDynamicObject, true);
    }

    /**
     * 从动态数据对象中获取基础KEY值，子类可以覆盖
     */
    protected void fetchBaseValueFromDynamicObject(final DynamicObject sourceDynamicObject) {
    }

    /**
     * 从动态数据对象中获取值，子类可以覆盖
     */
    protected void fetchValueFromDynamicObject(final DynamicObject sourceDynamicObject) {
    }

    /**
     * 将数据写入到动态数据对象中（子类可以覆盖）
     *
     * @return 对应的动态对象
     */
    public DynamicObject writeValueIntoDynamicObject(DynamicObject sourceDynamicObject) {
        // Default writes nothing and returns the same object it was given.
        return sourceDynamicObject;
    }


    @Override
    public String toString() {
        // Shows only the three values, not any subclass state.
        return "DataBaseModel [v1=" + v1 + ", v2=" + v2 + ", v3=" + v3 + "]";
    }

    /**
     * 从JSONArray对象中加载数据，到内部的值数组
     *
     * @see #updateValueArray(Object[])
     */
    protected void initFromJsonArray(final JSONArray jsonArray) {
        if (jsonArray != null) {
            // Same route as setV but without its length check. A null JSONArray leaves the values
            // unchanged.
            this.updateValueArray(jsonArray.toArray());
        }
    }

    /**
     * 取得对应的实体类型名称
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public String getEntityTypeName() {

        // Null unless a subclass overrides it.
        return null;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public String[] getRequiredChildEntryNames() {
        // Null unless a subclass overrides it.
        return null;
    }

    /**
     * 拷贝基础属性
     */
    protected <T extends AbstractBaseModel<V1, V2, V3>> void copyFrom(T source) {
        // Copies references, not deep copies. A null source leaves this object unchanged.
        if (source != null) {
            this.v1 = source.v1;
            this.v2 = source.v2;
            this.v3 = source.v3;
        }
    }

    /**
     * 指定内部数组的长度
     */
    @JSONField(serialize = false)
    @JsonIgnore
    protected int getArraySize() {
        // Three slots after the start position. With the default start of 0 the size is 3. A
        // subclass returning 2 gets size 5, with v1 to v3 at indexes 2, 3 and 4.
        return 3 + this.serializedArrayStartPos();
    }

    /**
     * 从指定位置开始向数组写入对象信息
     *
     * @return 序列化后的数组
     */
    protected Object[] appendSerializedArray(int startPos, final Object[] targetArray) {
        // targetArray must have at least startPos + 3 slots. Null values leave their slot as it
        // was, which is null in the fresh array from getV.
        if (this.v1 != null) {
            targetArray[startPos] = this.v1;
        }
        if (this.v2 != null) {
            targetArray[startPos + 1] = this.v2;
        }
        if (this.v3 != null) {
            targetArray[startPos + 2] = this.v3;
        }
        return targetArray;
    }

    /**
     * 从值数组中更新内部数据
     *
     * @param values
     *            值数组
     * @see #setV(Object[])
     */
    protected abstract void updateValueArray(final Object[] values);

    @Override
    public Object[] getV() {
        // Allocates a new array on each call. This base version fills only the three value slots,
        // and slots before the start position stay null.
        return this.appendSerializedArray(this.serializedArrayStartPos(), new Object[this.getArraySize()]);
    }

    /**
     * 内部数组序列化时开始的位置，子类建议对应进行修改
     *
     * @see #setV(Object[])
     */
    protected int serializedArrayStartPos() {
        return 0;
    }

    @Override
    public void setV(final Object[] v) {
        // A null array is ignored and the current values are kept.
        if (v == null) {
            return;
        }
        // Longer arrays are rejected and shorter ones accepted. With size 3, an array of 4 throws
        // IllegalArgumentException, while an array of 2 goes to updateValueArray.
        if (v.length > this.getArraySize()) {
            throw new IllegalArgumentException(
                String.format("Expect %s Array Size:%s, but acutal size=%s", this.getClass().getName(),
                    this.getArraySize(), v.length));
        }

        this.updateValueArray(v);
    }

    protected Long dumpDateValue(final Date srcDate) {
        // Delegates the date-to-Long conversion to IDataValueUtil.
        return IDataValueUtil.dumpDateValue(srcDate);
    }

    /**
     * 转换为JSONObject
     */
    protected JSONObject toJSONObject(final Object source) {
        // This and the helpers below are thin delegates to IDataValueUtil, so their null and
        // conversion rules live there.
        return IDataValueUtil.toJSONObject(source);
    }

    protected JSONArray toJSONArray(final Object source) {
        return IDataValueUtil.toJSONArray(source);
    }

    protected boolean parseFromJSONArray(final JSONArray jsonArray, final IJsonArraySerialization target) {
        return IDataValueUtil.parseFromJSONArray(jsonArray, target);
    }


    /**
     * The array readers take the array and a slot index, matching the positions used by
     * serializedArrayStartPos and updateValueArray implementations.
     */
    protected BasePropModel getBasePropModel(final Object[] objectArray, int index) {
        return IDataValueUtil.getBasePropModel(objectArray, index);
    }

    protected <T> T getBasePropObject(final Object[] objectArray, int index, Class<T> targetClassType) {
        return IDataValueUtil.getBasePropObject(objectArray, index, targetClassType);
    }

    protected JSONArray getJSONArray(final Object[] objectArray, int index) {

        return IDataValueUtil.getJSONArray(objectArray, index);
    }

    protected <T> T[] getArrayObject(final Object[] objectArray, int index, Class<T> targetClassType) {
        return IDataValueUtil.getArrayObject(objectArray, index, targetClassType);
    }

    /***
     * 获取二维数组
     */
    protected <T> T[][] getArraysObject(final Object[] objectArray, int index, Class<T> targetClassType) {
        return IDataValueUtil.getArraysObject(objectArray, index, targetClassType);
    }

    protected int[] getIntArray(final Object[] objectArray, int index) {
        return IDataValueUtil.getIntArray(objectArray, index);
    }

    /**
     * 获取long数组
     */
    protected long[] getLongArray(final Object[] objectArray, int index) {
        return IDataValueUtil.getLongArray(objectArray, index);
    }

    protected Boolean getBoolean(Object[] v, int index) {
        return IDataValueUtil.getBoolean(v, index);
    }

    protected Byte getByte(Object[] v, int index) {
        return IDataValueUtil.getByte(v, index);
    }

    protected String getString(Object[] v, int index) {
        return IDataValueUtil.getString(v, index);
    }

    /**
     * 从字符串中获取大数值
     */
    protected BigDecimal getBigDecimal(Object[] v, int index) {
        // Parses the slot's string form, so "12.50" keeps scale 2. A null or non-numeric string
        // makes the BigDecimal constructor throw instead of returning null.
        return new BigDecimal(IDataValueUtil.getString(v, index));
    }

    /**
     * 从字符串中获取大整数值
     */
    protected BigInteger getBigInteger(Object[] v, int index) {
        // Parses the slot's string form, so "12.5" makes the BigInteger constructor throw
        // NumberFormatException.
        return new BigInteger(IDataValueUtil.getString(v, index));
    }

    protected Date getDate(Object[] v, int index) {
        return IDataValueUtil.getDate(v, index);
    }

    protected Integer getInteger(Object[] v, int index) {
        return IDataValueUtil.getInteger(v, index);
    }

    protected Short getShort(Object[] v, int index) {
        return IDataValueUtil.getShort(v, index);
    }

    protected Long getLong(Object[] v, int index) {
        return IDataValueUtil.getLong(v, index);
    }

    protected Double getDouble(Object[] v, int index) {
        return IDataValueUtil.getDouble(v, index);
    }

    protected Float getFloat(Object[] v, int index) {
        return IDataValueUtil.getFloat(v, index);
    }

    /**
     * 指定动态数据对象中是否存在相关属性
     */
    protected boolean isPropertyExisted(final DynamicObject sourceDyn, final String propertyName) {
        // Checks the declared properties of the object's entity type, not whether a value is set.
        // sourceDyn must be non-null.
        return sourceDyn.getDataEntityType().getProperties().containsKey(propertyName);
    }

    /**
     * 获取动态数据对象中的属性定义
     */
    protected IDataEntityProperty getDataEntityProperty(final DynamicObject sourceDyn, final String propertyName) {
        return IDataValueUtil.getDataEntityProperty(sourceDyn, propertyName);
    }

    /**
     * 获取动态数据对象中对应的属性，并转型到指定类型
     */
    protected <T> T getDynPropValue(final DynamicObject sourceDyn, final String propertyName, Class<T> clazzType) {
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, clazzType);
    }

    /**
     * 获取动态数据对象中的数字
     */
    protected Long getLong(final DynamicObject sourceDyn, final String propertyName) {
        // These typed overloads read a named property by passing the target class to
        // getDynPropValue.
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, Long.class);
    }

    protected Double getDouble(final DynamicObject sourceDyn, final String propertyName) {
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, Double.class);
    }

    protected Short getShort(final DynamicObject sourceDyn, final String propertyName) {
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, Short.class);
    }

    protected Integer getInteger(final DynamicObject sourceDyn, final String propertyName) {
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, Integer.class);
    }

    protected Byte getByte(final DynamicObject sourceDyn, final String propertyName) {
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, Byte.class);
    }

    /**
     * 获取日期
     */
    protected Date getDate(final DynamicObject sourceDyn, final String propertyName) {
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, Date.class);
    }

    /**
     * 获取字符串属性
     */
    protected String getString(final DynamicObject sourceDyn, final String propertyName) {
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, String.class);
    }

    /**
     * 获取动态对象
     */
    protected DynamicObject getDynamicObject(final DynamicObject sourceDyn, final String propertyName) {
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, DynamicObject.class);
    }

    /**
     * 获取动态数据对象集合
     */
    protected DynamicObjectCollection getDynamicObjectCollection(final DynamicObject sourceDyn,
                                                                 final String propertyName) {
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, DynamicObjectCollection.class);
    }

    /**
     * 获取基础属性对象
     */
    protected <T> T getBasePropObject(final DynamicObject sourceDynamicObject, final String propertyName,
                                      Class<T> targetClass) {

        return IDataValueUtil.getBasePropObject(sourceDynamicObject, propertyName, targetClass);
    }

    protected Boolean getBoolean(final DynamicObject sourceDyn, final String propertyName) {
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName, Boolean.class);
    }

    protected Object getObject(final DynamicObject sourceDyn, final String propertyName) {
        // Untyped variant that returns the property value without a target class.
        return IDataValueUtil.getDynPropValue(sourceDyn, propertyName);
    }


}
