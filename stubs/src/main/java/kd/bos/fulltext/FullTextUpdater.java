// Stand-in for the host platform: full-text index update API.
package kd.bos.fulltext;

public interface FullTextUpdater {

    void addProperty(String entityName, MatchProperty[] matchProperties);

    void insert(String entityName, BatchValue[] batchValues);

    void delete(String entityName, Object[] ids);
}
