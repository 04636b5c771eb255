/*
 * Schema for bd_period with an end date and a period-type link. Each PeriodSchema builds its own
 * nested PeriodTypeSchema.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * <p>
 * 会计期间
 */
public class PeriodSchema extends BaseDataSchema {

    public final BaseDataProp<PeriodTypeSchema> periodType;
    public final Prop endDate;

    public PeriodSchema() {
        super("bd_period");
        periodType = new BaseDataProp<>(new PeriodTypeSchema(), entity, "periodtype");
        endDate = new Prop(entity, "enddate");
    }
}
