/*
 * Schema for bd_currency that adds precision properties: amtScale is keyed amtprecision and
 * priceScale is keyed priceprecision.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * <p>
 * 币别基础资料- Schema模型
 */
public class CurrencySchema extends BaseDataSchema {

    public final Prop amtScale;
    public final Prop priceScale;

    public CurrencySchema() {
        super("bd_currency");
        amtScale = new Prop(entity, "amtprecision");
        priceScale = new Prop(entity, "priceprecision");
    }
}
