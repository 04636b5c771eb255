/*
 * Schema for bd_period_type carrying only the inherited base-data properties.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;

/**
 * <p>
 * 期间类型模型
 */
public class PeriodTypeSchema extends BaseDataSchema {

    public PeriodTypeSchema() {
        super("bd_period_type");
    }
}
