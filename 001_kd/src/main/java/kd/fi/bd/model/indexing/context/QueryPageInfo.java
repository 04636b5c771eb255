/*
 * Paging state for one query stream: a display page size, a running total of matched records and a
 * 1-based current page index, all restored by reset.
 */
package kd.fi.bd.model.indexing.context;

import java.io.Serializable;

public class QueryPageInfo implements Serializable {

    private int displayPageSize;

    private long totalMatchCnt;

    private int currentPageIndex;

    /**
     * Starts at page 1 with a zero match total, through reset.
     */
    public QueryPageInfo(int pageSize) {
        reset(pageSize);
    }

    public QueryPageInfo reset(int pageSize) {
        this.displayPageSize = pageSize;
        this.totalMatchCnt = 0;
        this.currentPageIndex = 1;
        return this;
    }

    public int getDisplayPageSize() {
        return displayPageSize;
    }

    /**
     * Pre-increment: from page 1 this returns 2.
     */
    public int nextPage() {
        return ++currentPageIndex;
    }

    /**
     * Post-increment: from page 1 this returns 1 and leaves the index at 2.
     */
    public int getAndMoveNextPage() {
        return currentPageIndex++;
    }

    public int prevPage() {
        return --currentPageIndex;
    }

    /**
     * Adds to the running total and returns the new total.
     */
    public synchronized long addMatchCnt(long newMatchCnt) {
        return totalMatchCnt += newMatchCnt;
    }

    public void setDisplayPageSize(int displayPageSize) {
        this.displayPageSize = displayPageSize;
    }

    public long getTotalMatchCnt() {
        return totalMatchCnt;
    }

    public void setTotalMatchCnt(long totalMatchCnt) {
        this.totalMatchCnt = totalMatchCnt;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    /**
     * Multiplies the 1-based index by the page size. With size 20 and index 2 this gives 40, and
     * right after reset it gives 20, not 0.
     */
    public long getCurPageOffsetIndex() {
        return currentPageIndex * displayPageSize;
    }
}
