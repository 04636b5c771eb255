// Stand-in for the host platform: the base data ids found for the fields of an imported row.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<BasedataItem, List<Object>> searchResult;

    public QueryImportBasedataEventArgs(Object source, Map<BasedataItem, List<Object>> searchResult) {
        super(source);
        this.searchResult = searchResult;
    }

    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
