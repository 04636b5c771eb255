/*
 * Serializable holder describing which account fields an entity has: its entity code, its
 * use-organization field, and three maps from a field name to a Boolean flag, one for header
 * fields, one for tab-page fields and one nested per entry (outer key, then field name). Every map
 * starts empty and non-null, and the setters store the caller's map reference instead of copying
 * it.
 */
package kd.bos.ext.fi.accountref.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 科目相关字段信息对象
 */
class AcctVerInfo implements Serializable
{

    /**
     * Fixed serial version so serialized instances still deserialize after compatible changes to
     * this class.
     */
    private static final long             serialVersionUID  = -7482966202471809362L;

    /**
     * Initial capacity for each of the three field maps; it only presizes them and does not limit
     * how many entries they hold.
     */
    private static final int              INIT_CAPACITY     = 100;
    
    /**
     * 实体编码
     */
    private String                        entityName;
    
    /**
     * 使用组织字段
     */
    private String                        useOrgField;
    
    /**
     * 科目字段-辅助信息
     */
    private Map<String, Boolean>          acctFieldNames    = new HashMap<>(INIT_CAPACITY);

    /**
     * Tab页科目字段-辅助信息
     */
    private Map<String, Boolean>          acctTabFieldNames = new HashMap<>(INIT_CAPACITY);

    /**
     * 分录页科目字段-辅助信息
     */
    private Map<String, Map<String, Boolean>>    acctEntryFieldNames = new HashMap<>(INIT_CAPACITY);


    public String getEntityName()
    {
        return entityName;
    }

    public void setEntityName(String entityName)
    {
        this.entityName = entityName;
    }

    public String getUseOrgField()
    {
        return useOrgField;
    }

    public void setUseOrgField(String useOrgField)
    {
        this.useOrgField = useOrgField;
    }

    public Map<String, Boolean> getAcctFieldNames()
    {
        return acctFieldNames;
    }

    public void setAcctFieldNames(Map<String, Boolean> acctFieldNames)
    {
        // Replaces the map reference itself, so later changes the caller makes to the passed map
        // show up here, and passing null leaves the getter returning null.
        this.acctFieldNames = acctFieldNames;
    }

    public Map<String, Boolean> getAcctTabFieldNames()
    {
        return acctTabFieldNames;
    }

    public void setAcctTabFieldNames(Map<String, Boolean> acctTabFieldNames)
    {
        this.acctTabFieldNames = acctTabFieldNames;
    }

    public Map<String, Map<String, Boolean>> getAcctEntryFieldNames()
    {
        return acctEntryFieldNames;
    }

    public void setAcctEntryFieldNames(Map<String, Map<String, Boolean>> acctEntryFieldNames)
    {
        this.acctEntryFieldNames = acctEntryFieldNames;
    }


}
