// Stand-in for the host platform: full-text query API.
package kd.bos.fulltext;

import java.util.List;

public interface FullTextQuery {

    List<FTRowData> search(String entityName, String selectFields, FTFilter filter, String[] sortFields, int pageNo,
            int pageSize);
}
