/*
 * Hands out one shared CloneUtils, created with arguments false and true on the first call and
 * reused afterwards.
 */
package kd.fi.bd.assign;

import kd.bos.dataentity.entity.CloneUtils;

public class CloneUtilFactory{
    private static CloneUtils cloneUtil;
    public static CloneUtils getCloneUtil(){
        if (null == cloneUtil){
            cloneUtil = new CloneUtils(false,true);
        }
        return cloneUtil;
    }
}
