/*
 * Pages through full-text results for a main index, either on the index itself or, with sharding
 * enabled, across the sharded indices ESServiceHelper picks for the filter. With several shards,
 * each is queried in turn and its rows feed ShardingPageDataHandler, which regroups them into
 * pages of the requested size, numbered from 1, for the caller's handler; its nextPage flag
 * decides whether the next shard is queried.
 */
package kd.fi.bd.business.service.es.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.interfaces.service.es.client.IESQuery;

public class ESQuery extends FullTextQueryAdapter implements IESQuery {


	public ESQuery(String mainIndex) {
		super(mainIndex);
	}

	@Override
	public void pageSearch(String selectFields, FTFilter filter, String[] sortFields, int pageSize,
			PageDataHandler pageDataHandler) {
		boolean shardingQueryEnabled = ESServiceHelper.isShardingEnabled(getMainIndex());
		if(!shardingQueryEnabled) {
			super.pageSearch(selectFields, filter, sortFields, pageSize, pageDataHandler);
		}else {
			if (pageSize <= 0) {
				throw new IllegalArgumentException("PageSize must be greater than 0");
			}
			List<String> shardingIndices = ESServiceHelper.getShardingIndices(getMainIndex(), filter);
			// No matching shard means the caller's handler is never invoked.
			if (CollectionUtils.isEmpty(shardingIndices)) {
				return;
			}
			// A single shard is searched directly with its own page numbering and no regrouping.
			if (shardingIndices.size() == 1) {
				ESServiceHelper.getShardingQuery(getMainIndex(), shardingIndices.get(0)).pageSearch(selectFields, filter, sortFields, pageSize,
						pageDataHandler);
				return;
			}
			shardsPageSearch(selectFields, filter, sortFields, pageSize, pageDataHandler, shardingIndices);
		}
	}

	void shardsPageSearch(String selectFields, FTFilter filter, String[] sortFields, int pageSize,
			PageDataHandler pageDataHandler, List<String> shardingIndices) {
		// maxPageNo caps the combined output: with a max match size of 10000 and pageSize 300, at
		// most 33 pages are delivered. Closing the wrapper at the end of this block flushes
		// leftover rows.
		try (ShardingPageDataHandler shardingPageDataHandler = ShardingPageDataHandler.create(pageSize,
				(getMaxMatchSize() / pageSize), pageDataHandler)) {
		    Iterator<String> indicesIter = shardingIndices.iterator();
            while (shardingPageDataHandler.isNextPage() && indicesIter.hasNext()) {
                ESServiceHelper.getShardingQuery(getMainIndex(), indicesIter.next()).pageSearch(selectFields, filter, sortFields,
                        pageSize, shardingPageDataHandler);
            }
		}
	}

    static class ShardingPageDataHandler implements IESQuery.PageDataHandler, AutoCloseable {
		private final int pageSize;
		private final int maxPageNo;
		private final List<FTRowData> currentPageData;
		private final IESQuery.PageDataHandler currentPageDatahandler;

		static ShardingPageDataHandler create(final int pageSize, final int maxPageNo,
				IESQuery.PageDataHandler currentPageDatahandler) {
			return new ShardingPageDataHandler(pageSize, maxPageNo, currentPageDatahandler);
		}

		private int currentPageIndex = 0;
		private boolean nextPage = true;

		ShardingPageDataHandler(final int pageSize, final int maxPageNo, IESQuery.PageDataHandler currentPageDatahandler) {
			this.pageSize = pageSize;
			this.maxPageNo = maxPageNo;
			this.currentPageData = new ArrayList<FTRowData>(pageSize);
			this.currentPageDatahandler = currentPageDatahandler;
		}

		/**
		 * With pageSize 100, a shard yielding 250 rows followed by one yielding 80 produces pages
		 * of 100, 100 and 100 (50 rows from each shard) here, and the last 30 rows go out in close
		 * as page 4.
		 */
		@Override
		public boolean handle(int shardingPageIndex, List<FTRowData> shardingPageData) {
			// Returning false on an empty shard page ends that shard's loop but leaves nextPage
			// set, so the next shard is still queried.
			if (!nextPage || CollectionUtils.isEmpty(shardingPageData)) {
				return false;
			}
			for (FTRowData data : shardingPageData) {
				currentPageData.add(data);
				if (!(nextPage = nextPage())) {
					return false;
				}
			}
			return nextPage;
		}

		private boolean nextPage() {
			if (currentPageData.size() == pageSize) {
				// A copy is passed because the buffer is cleared and reused for the next page.
				boolean handle = currentPageDatahandler.handle(++currentPageIndex, new ArrayList<>(currentPageData));
				if (!handle) {
					return false;
				}
				if (currentPageIndex == maxPageNo) {
					return false;
				}
				currentPageData.clear();
			}
			return true;
		}

		public boolean isNextPage() {
			return nextPage;
		}

		@Override
		public void close() {
			try {
				// If nothing stopped the paging, the remaining rows go out as a final page, which
				// is an empty list when the total is an exact multiple of pageSize.
				if (isNextPage()) {
					currentPageDatahandler.handle(++currentPageIndex, new ArrayList<>(currentPageData));
				}
			} finally {
				// Set in finally so any later handle call returns false even if the last handler
				// call throws.
				nextPage = false;
			}
		}
	}
}
