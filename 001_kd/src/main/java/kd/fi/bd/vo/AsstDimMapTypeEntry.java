/*
 * Serializable record of one assist dimension value: an id, a master id, a data id, display text
 * and two key-to-value maps, mapData and mapIdData. The values are untyped Objects, so readers
 * must know what the writer stored.
 */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 辅助维度数据
 * classname:AsstDimMapTypeEntry
 *
 */
public class AsstDimMapTypeEntry implements Serializable {

    private static final long serialVersionUID = 4460120480696980657L;
    private Object asstid;
    private Object asstMasterId;
    private Object asstdataid;
    private String text;
    /**
     * Starts as an empty HashMap, so getMapData never returns null unless setMapData stores null.
     * The getter hands out the live map, so a caller's puts change this entry itself.
     */
    private Map<String, Object> mapData = new HashMap<>();

    public Map<String, Object> getMapData() {
        return mapData;
    }

    /**
     * Has the same non-null default and the same sharing through its getter as mapData.
     */
    private Map<String, Object> mapIdData = new HashMap<>();

    public void setMapData(Map<String, Object> mapData) {
        this.mapData = mapData;
    }

    public Object getAsstid() {
        return asstid;
    }

    public void setAsstid(Object asstid) {
        this.asstid = asstid;
    }

    public Object getAsstdataid() {
        return asstdataid;
    }

    public void setAsstdataid(Object asstdataid) {
        this.asstdataid = asstdataid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Map<String, Object> getMapIdData() {
        return mapIdData;
    }

    public void setMapIdData(Map<String, Object> mapIdData) {
        this.mapIdData = mapIdData;
    }

    public Object getAsstMasterId() {
        return asstMasterId;
    }

    public void setAsstMasterId(Object asstMasterId) {
        this.asstMasterId = asstMasterId;
    }

}
