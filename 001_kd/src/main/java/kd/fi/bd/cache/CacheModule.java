/*
 * Enumerates the cache modules. Each code doubles as an array index in IDataDistributeCache, so
 * codes must stay unique and run from zero without gaps, while each name serves as a cache region
 * name and key prefix.
 */
package kd.fi.bd.cache;

public enum CacheModule {

    book(0), periodClose(1), accSys(2), blockChain(3), report(4), addingassit(5), accountTableRefTask(6),
    cashItemDesignate(7), GL_Voucher(8), accountMapping(9), accountType(10), carryperiod(11), GL_CASHFLOWSUM(12),
    GL_CFADDINGASSIT(13), BD_ACCOUNTQUERY(14), BD_ASSOCIATED_ACCOUNT(15), BD_DESCFLEXES(16);

    int code;

    CacheModule(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
