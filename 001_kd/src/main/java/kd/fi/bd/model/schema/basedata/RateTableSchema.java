/*
 * Schema for bd_exratetable carrying only the inherited base-data properties.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;

/**
 * <p>
 * 汇率表
 */
public class RateTableSchema extends BaseDataSchema {

    public RateTableSchema() {
        super("bd_exratetable");
    }
}
