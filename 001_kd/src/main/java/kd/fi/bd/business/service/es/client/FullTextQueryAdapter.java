/*
 * Extends the platform full-text query with a remembered main index and an optional data index
 * name. pageSearch runs a page-numbered loop over search results, bounded by the configured
 * maximum match size.
 */
package kd.fi.bd.business.service.es.client;

import java.util.List;

import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.impl.FullTextQueryImpl;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.interfaces.service.es.client.IESQuery;

public class FullTextQueryAdapter extends FullTextQueryImpl implements IESQuery {
	private final String mainIndex;

	protected FullTextQueryAdapter(String mainIndex) {
		super(mainIndex);
		this.mainIndex = mainIndex;
	}

	protected FullTextQueryAdapter(String mainIndex, String dataIndexName) {
		super(mainIndex);
		this.mainIndex = mainIndex;
		this.dataIndexName = dataIndexName;
	}

	@Override
	public String getMainIndex() {
		return mainIndex;
	}

	@Override
	public String getDataIndexName() {
		return dataIndexName;
	}

	protected int getMaxMatchSize() {
		return CommonUtil.getMaxMatchSize();
	}

	@Override
	public void pageSearch(String selectFields, FTFilter filter, String[] sortFields, int pageSize,
			PageDataHandler pageDataHandler) {
		if (pageSize <= 0) {
			throw new IllegalArgumentException("PageSize must be greater than 0");
		}
		// With a max match size of 10000 and pageSize 300 this gives 33 pages; a pageSize larger
		// than the maximum gives 0, and no search runs.
		int maxPageNo = getMaxMatchSize() / pageSize;
		for (int pageNo = 1; pageNo <= maxPageNo; pageNo++) {
			List<FTRowData> results = search(mainIndex, selectFields, filter, sortFields, pageNo, pageSize);
			// The handler is called before the emptiness check, so it also receives the final
			// empty page.
			if (!pageDataHandler.handle(pageNo, results) || CollectionUtils.isEmpty(results)) {
				break;
			}
		}
	}
}
