/*
 * Maps the enable value of a sharding configuration to a status; NONE carries no code.
 */
package kd.fi.bd.business.service.es.shard;

import java.util.Optional;

/**
 * ES 分区配置状态；NONE 表示没有分区配置
 */
public enum ESShardingStatus {

    NONE(null),

    ENABLED("1"),

    DISABLED("0");

    /**
     * 配置中 enable 字段的值
     */
    private final String code;

    ESShardingStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按配置中 enable 字段的值取状态，无对应状态时为空
     */
    public static Optional<ESShardingStatus> get(String code) {
        // NONE is skipped because its code is null, so get never returns it. For example, get("1")
        // gives ENABLED, while get(null) or get("2") gives empty.
        for (ESShardingStatus status : values()) {
            if (status.code != null && status.code.equals(code)) {
                return Optional.of(status);
            }
        }
        return Optional.empty();
    }
}
