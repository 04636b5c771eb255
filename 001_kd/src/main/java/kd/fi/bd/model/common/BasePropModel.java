/*
 * Base model with an id, a status and created and last-updated dates. It can be built empty, from
 * an id and status, from a base data DynamicObject, or from a JSON array. getV and setV turn it
 * into a four-slot array and back: slot 0 is id, 1 status, 2 created date, 3 last-updated date.
 * Subclasses share these protected fields, so any change to the slot order must match in both
 * methods.
 */
package kd.fi.bd.model.common;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.data.IDataValueUtil;

/**
 * 基础属性模型：标识、状态、创建及最后更新时间
 * <p> 序列化数组：[id, status, createdDt, lastUpdateDt]
 */
public class BasePropModel implements IJsonArraySerialization {

    private static final long serialVersionUID = 4455925622460497045L;

    protected long id;
    protected String status;
    protected Date createdDt;
    protected Date lastUpdateDt;

    public BasePropModel() {
    }

    public BasePropModel(long id, String status) {
        this.id = id;
        this.status = status;
    }

    /**
     * 从基础资料动态对象加载：id、status、createtime、modifytime
     */
    public BasePropModel(DynamicObject sourceDynamicObject) {
        // A null source leaves the defaults: id 0 and the other fields null.
        if (sourceDynamicObject != null) {
            Long idBuf = IDataValueUtil.getDynPropValue(sourceDynamicObject, "id", Long.class);
            // A missing id becomes 0, because the field is a primitive long.
            this.id = idBuf == null ? 0L : idBuf;
            this.status = IDataValueUtil.getDynPropValue(sourceDynamicObject, "status", String.class);
            this.createdDt = IDataValueUtil.getDynPropValue(sourceDynamicObject, "createtime", Date.class);
            this.lastUpdateDt = IDataValueUtil.getDynPropValue(sourceDynamicObject, "modifytime", Date.class);
        }
    }

    public BasePropModel(JSONArray jsonArray) {
        if (jsonArray != null) {
            // Goes through setV, so the JSON array follows the same slot positions.
            setV(jsonArray.toArray());
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreatedDt() {
        return createdDt;
    }

    public void setCreatedDt(Date createdDt) {
        this.createdDt = createdDt;
    }

    public Date getLastUpdateDt() {
        return lastUpdateDt;
    }

    public void setLastUpdateDt(Date lastUpdateDt) {
        this.lastUpdateDt = lastUpdateDt;
    }

    @Override
    public Object[] getV() {
        // The slot order here must match setV. Dates are written through dumpDateValue rather than
        // as Date objects.
        return new Object[]{id, status, IDataValueUtil.dumpDateValue(createdDt), IDataValueUtil.dumpDateValue(lastUpdateDt)};
    }

    @Override
    public void setV(Object[] v) {
        // A null array leaves every field as it was.
        if (v == null) {
            return;
        }
        Long idBuf = IDataValueUtil.getLong(v, 0);
        // A null id in slot 0 becomes 0.
        this.id = idBuf == null ? 0L : idBuf;
        this.status = IDataValueUtil.getString(v, 1);
        this.createdDt = IDataValueUtil.getDate(v, 2);
        this.lastUpdateDt = IDataValueUtil.getDate(v, 3);
    }

    @Override
    public String toString() {
        return "BasePropModel{" +
                "id=" + id +
                ", status='" + status + '\'' +
                ", createdDt=" + createdDt +
                ", lastUpdateDt=" + lastUpdateDt +
                '}';
    }
}
