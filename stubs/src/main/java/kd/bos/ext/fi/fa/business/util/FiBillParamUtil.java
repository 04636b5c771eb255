// Stand-in for another finance module: bill parameters read from table t_fa_billparam (fparam, fvalue) on H2.
package kd.bos.ext.fi.fa.business.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class FiBillParamUtil {
    private static final DBRoute FI = DBRoute.of("fi");

    /** The value stored for the parameter key, or null (also without the table); cloud, app and filters do not narrow it here. */
    public static String getStringValue(String bizCloudId, String appId, String paramKey, List<QFilter> filters,
            boolean flag) {
        if (!DB.exitsTable(FI, "t_fa_billparam")) {
            return null;
        }
        return DB.query(FI, "select fvalue from t_fa_billparam where fparam = ?", new Object[] {paramKey},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
