// Stand-in for the host platform: writes full-text rows of a main index into the in-memory storage.
package kd.bos.fulltext.impl;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.storage.Storage;
import kd.bos.fulltext.storage.StorageFactory;

public class FullTextUpdaterImpl implements FullTextUpdater {
    protected String dataIndexName;
    protected Storage storage;

    public FullTextUpdaterImpl(String mainIndex) {
        this.dataIndexName = CommonUtil.getIndexNamePrefix(mainIndex) + "_data";
        this.storage = StorageFactory.getStorage(mainIndex);
    }

    @Override
    public void addProperty(String entityName, MatchProperty[] matchProperties) {
        if (matchProperties != null) {
            storage.addProperties(dataIndexName, entityName, matchProperties);
        }
    }

    @Override
    public void insert(String entityName, BatchValue[] batchValues) {
        if (batchValues != null) {
            storage.insert(dataIndexName, entityName, batchValues);
        }
    }

    @Override
    public void delete(String entityName, Object[] ids) {
        if (ids != null) {
            storage.delete(dataIndexName, entityName, ids);
        }
    }
}
