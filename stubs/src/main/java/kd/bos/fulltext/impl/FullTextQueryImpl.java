// Stand-in for the host platform: queries full-text rows of a main index from the in-memory storage.
package kd.bos.fulltext.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.storage.Storage;
import kd.bos.fulltext.storage.StorageFactory;

public class FullTextQueryImpl implements FullTextQuery {
    protected String dataIndexName;
    protected Storage storage;

    public FullTextQueryImpl(String mainIndex) {
        this.dataIndexName = CommonUtil.getIndexNamePrefix(mainIndex) + "_data";
        this.storage = StorageFactory.getStorage(mainIndex);
    }

    /** Rows of the entity meeting the filter, sorted ("prop [asc|desc]"), page pageNo (from 1) of pageSize rows. */
    @Override
    public List<FTRowData> search(String entityName, String selectFields, FTFilter filter, String[] sortFields,
            int pageNo, int pageSize) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : storage.getRows(dataIndexName, entityName)) {
            if (filter == null || filter.matches(row)) {
                rows.add(row);
            }
        }
        if (sortFields != null) {
            for (int i = sortFields.length - 1; i >= 0; i--) {
                String[] parts = sortFields[i].trim().split("\\s+");
                final String prop = parts[0];
                final boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                rows.sort((a, b) -> {
                    int c = FTFilter.compareValues(a.get(prop), b.get(prop));
                    return desc ? -c : c;
                });
            }
        }
        List<FTRowData> result = new ArrayList<>();
        int from = Math.max(0, (pageNo - 1) * pageSize);
        for (int i = from; i < rows.size() && i < from + pageSize; i++) {
            Map<String, Object> row = rows.get(i);
            Map<String, Object> values = new LinkedHashMap<>();
            if (selectFields == null || selectFields.trim().isEmpty()) {
                values.putAll(row);
            } else {
                for (String field : selectFields.split(",")) {
                    values.put(field.trim(), row.get(field.trim()));
                }
            }
            result.add(new FTRowData(row.get(Storage.ID), values));
        }
        return result;
    }
}
