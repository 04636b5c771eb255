/*
 * Static switches for general-ledger change capture and indexing: two ask ESServiceHelper about
 * the index name bd_regtextinfo, and the rest read bill parameters with fixed defaults.
 */
package kd.fi.bd.util.optimizor;

import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.util.BillParamUtil;

public class ESControlPanel {

    public static boolean isGLCDCEnabled() {
        return ESServiceHelper.isESIndexingEnable("bd_regtextinfo");
    }


    public static boolean isGLCDCRegisterEnabled() {
        return BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.cdc.enable.gl.reg", false);
    }

    @Deprecated
    public static boolean isEXIndexEnabled() {
        return BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.ex-indexing.enable.es", false);
    }

    public static boolean isGLEXIndexEnabled() {
        return ESServiceHelper.isESIndexingEnable("bd_regtextinfo");
    }

    /**
     * Defaults to 2 when the parameter is not set.
     */
    public static int getGLCDCThreadCnt() {
        return BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.cdc.thread.gl", 2);
    }

}
