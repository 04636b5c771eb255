/*
 * Immutable result built only through the two factories, because the constructor is private.
 * succeeded gives success with a null message, and failed gives failure carrying the supplied
 * text.
 */
package kd.fi.bd.business.service.es.shard;

/**
 * 启用、禁用 ES 分区的结果
 */
public class ESShardingResult {

    private final boolean success;

    private final String message;

    private ESShardingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static ESShardingResult succeeded() {
        return new ESShardingResult(true, null);
    }

    public static ESShardingResult failed(String message) {
        return new ESShardingResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ESShardingResult{success=" + success + ", message='" + message + "'}";
    }
}
