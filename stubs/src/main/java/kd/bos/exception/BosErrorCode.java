// Stand-in for the host platform: common error codes; "%s" takes the detail text.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("systemError", "System error: %s");
    public static final ErrorCode sQL = new ErrorCode("sQL", "SQL error: %s");
    public static final ErrorCode bOS = new ErrorCode("bOS", "%s");
    public static final ErrorCode bosElasticSearch = new ErrorCode("bosElasticSearch", "Elasticsearch error: %s");
}
