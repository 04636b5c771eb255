package kd.fi.bd.business.service.es.exp;

import kd.bos.exception.ErrorCode;

/**
 * Message templates take the main index name, and for the timeout also the data index, through
 * their %s slots.
 */
public class ESErrorCode {
    /**
     * ES sharding config not found, with dynamic parameter mainIndex name
     */
    public static final ErrorCode ES_SHARDING_CONFIG_NOT_FOUND = new ErrorCode("ES_1000", "ES sharding config not found, mainIndex:%s");

    /**
     * ES sharding status not found, with dynamic parameter mainIndex name
     */
    public static final ErrorCode ES_SHARDING_STATUS_NOT_FOUND = new ErrorCode("ES_1001", "ES sharding status not found, mainIndex:%s");

    /**
     * ES sharding fields is empty, with dynamic parameter mainIndex name
     */
    public static final ErrorCode ES_SHARDING_FIELDS_EMPTY = new ErrorCode("ES_1002", "ES sharding fields is empty, mainIndex:%s");

    /**
     * ES sharding delimiter is empty, with dynamic parameter mainIndex name
     */
    public static final ErrorCode ES_SHARDING_DELIM_EMPTY = new ErrorCode("ES_1003", "ES sharding delim is empty, mainIndex:%s");

    /**
     * ES index create timeout, with dynamic parameters mainIndex and dataIndex.
     */
    public static final ErrorCode ES_INDEX_CREATE_TIMEOUT = new ErrorCode("ES_2001", "ES index create timeout, mainIndex:%s, dataIndex:%s");
}
