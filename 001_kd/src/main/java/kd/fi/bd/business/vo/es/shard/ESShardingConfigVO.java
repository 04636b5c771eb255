/*
 * Maps one row of table t_bd_esshardconfig, routed through the fi database key, to a serializable
 * bean that describes sharding for a main index: whether it is enabled, its fields and its params,
 * all kept as raw strings. The ORM reads the SimplePropertyAttribute annotations on the getters,
 * so the column aliases and types live there rather than on the fields, and the setters carry no
 * annotation.
 */
package kd.fi.bd.business.vo.es.shard;

import java.io.Serializable;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(
        tableName = "t_bd_esshardconfig",
        dbRouteKey = "fi"
)
public class ESShardingConfigVO implements Serializable {
    private static final long serialVersionUID = -1L;
    private long id;
    private String mainIndex;
    private String enable;
    private String fields;
    private String params;

    public ESShardingConfigVO() {
    }

    /**
     * FID is the primary key column; because the id is a primitive long, an unset id reads as 0
     * rather than null.
     */
    @SimplePropertyAttribute(alias = "FID", dbType = -5, isPrimaryKey = true)
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FMainIndex", dbType = 12)
    public String getMainIndex() {
        return this.mainIndex;
    }

    public void setMainIndex(String mainIndex) {
        this.mainIndex = mainIndex;
    }

    @SimplePropertyAttribute(alias = "FEnable", dbType = 1)
    public String getEnable() {
        return this.enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    @SimplePropertyAttribute(alias = "FFields", dbType = 12)
    public String getFields() {
        return this.fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    @SimplePropertyAttribute(alias = "FParams", dbType = 12)
    public String getParams() {
        return this.params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Prints enable under the label status, and fields and params under shardingFields and
     * shardingParams, so log text differs from the property names.
     */
    public String toString() {
        return "ESShardingConfig{id=" + this.id + ", mainIndex='" + this.mainIndex + '\'' + ", status='" + this.enable + '\'' + ", shardingFields='" + this.fields + '\'' + ", shardingParams='" + this.params + '\'' + '}';
    }
}
