/*
 * Serializable holder for one accounting view's settings: an id, the current org id, view ids,
 * base settings and business org lists, all keyed by strings. The fields start as 0L, "0" and
 * empty HashMaps, so a fresh instance returns no null from its getters. Getters hand back the live
 * maps, and setters replace them outright.
 */
package kd.fi.bd.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountingSysViewInfo implements Serializable {
    
    private static final long serialVersionUID = -4509054711677549880L;
    
    public static final String PERIODTYPE_ID = "vperiodtype";
    public static final String BASECURRRENCY_ID = "vbasecurrrency";
    public static final String EXRATETABLE_ID = "vexratetable";
    
    /**
     * The 0L default makes a new instance count as empty under isEmpty.
     */
    private Long id = 0L;
    
    /**
     * 核算视图安全校验的业务组织ID <br/>
     * key: bdbizorgChk，gl_exratioset 
     */
    private Map<String, String> viewIds = new HashMap<>();

    /**
     * 当前组织的核算体系
     */
    private String currentOrgId = "0";
    
    /**
     * key: bdbizorgChk，gl_exratioset <br/>
     * value : baseCurrency，periodType，exratetable<br/>
     */
    private Map<String, Map<String, String>> baseInfo = new HashMap<>();
    
    /**
     * key：所有ailasset对应的视图id <br/>
     * value：对应视图中的所有组织 <br/>
     */    
    private Map<String, List<String>> bizOrgIds = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Map<String, String> getViewIds() {
        return viewIds;
    }

    public void setViewIds(Map<String, String> viewIds) {
        this.viewIds = viewIds;
    }

    public Map<String, Map<String, String>> getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(Map<String, Map<String, String>> baseInfo) {
        this.baseInfo = baseInfo;
    }

    public Map<String, List<String>> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Map<String, List<String>> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    public String getCurrentOrgId() {
        return currentOrgId;
    }

    public void setCurrentOrgId(String currentOrgId) {
        this.currentOrgId = currentOrgId;
    }

    /**
     * Treats both null and 0 as having no id, matching the 0L default of the id field.
     */
    public static boolean isEmpty(Long id) {
        return id == null || id.equals(0L);
    }
}
