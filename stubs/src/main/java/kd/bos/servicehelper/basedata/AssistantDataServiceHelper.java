// Stand-in for the host platform: filters of assistant data usable by an org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {

    /** No use ranges are kept here: every assistant data row is usable. */
    public static QFilter getAssistantDataFilter(long assistantTypeId, long orgId) {
        return QFilter.of("1=1");
    }
}
