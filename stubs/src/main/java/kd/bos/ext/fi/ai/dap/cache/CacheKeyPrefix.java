// Stand-in for another finance module: prefixes of local cache keys.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheKeyPrefix {
    BASE_CURRENCY,
    BD_BILL_PARAM,
    GL_ACCOUNT_REPLACE,
    GL_ASSGRP_REPLACE_DAP,
    VCHTEMPALTE,
    ACCOUNT_BOOK_VERSION
}
