/*
 * Holds default assgrp values keyed by flex field name. The getter reloads each stored value
 * through FlexUtils before returning it.
 */
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.util.FlexUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AssGrpDefaultVal implements Serializable {
    private static final long serialVersionUID = 6929213800438809156L;
    private static final int INIT_CAPACITY = 100;
    private Map<String, Object> defaultAssgrpRef = new HashMap<>(INIT_CAPACITY);
    public Object getDefaultAssgrpId(String flexField) {
        Object value = FlexUtils.reloadBaseDataValue(flexField, defaultAssgrpRef.get(flexField));
        // A reloaded Long zero means no default and is returned as null. Other values and types
        // pass through unchanged.
        if (value instanceof Long && ((Long) value).longValue() == 0) {
            return null;
        }
        return value;
    }

    /**
     * Protected, so only this package or subclasses can fill the defaults.
     */
    protected void addAssgrpRef(String flexField, Object defaultAssgrpId) {
        defaultAssgrpRef.put(flexField, defaultAssgrpId);
    }

    public Map<String, Object> getAssgrpRef(){
        // Returns the live map, not a copy.
        return defaultAssgrpRef;
    }
}
