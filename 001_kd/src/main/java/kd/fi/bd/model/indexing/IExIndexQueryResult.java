/*
 * Contract for a result set from an external index query: it carries a record check status and an
 * actual match count, can be iterated, merged, packed and cleared, and can build a QFilter.
 */
package kd.fi.bd.model.indexing;

import java.util.Iterator;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.RecordCheckStatus;

/**
 * IExIndexQueryResult.java
 * 外部索引查询结果集
 */
public interface IExIndexQueryResult<E> {

    RecordCheckStatus getRecordCheckStatus();

    void setRecordCheckStatus(RecordCheckStatus recordCheckStatus);

    int size();

    boolean isEmpty();

    <T extends IExIndexQueryResult<E>> T pack();

    Iterator<E> iterator();

    IExIndexQueryResult<E> merge(IExIndexQueryResult<E> rhs);

    int getActualMatchCnt();

    int setActualMatchCnt(int actualMatchCnt);

    QFilter buildQFilter();

    void cleanResult();

}
