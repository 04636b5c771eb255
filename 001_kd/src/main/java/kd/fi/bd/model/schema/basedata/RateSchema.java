package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;

/**
 * <p>
 * 汇率基础资料模型
 */
public class RateSchema extends BaseDataSchema {

    public final BaseDataProp<CurrencySchema> localeCurrency;
    public final BaseDataProp<CurrencySchema> foreignCurrency;
    public final BaseDataProp<RateTableSchema> rateTable;

    public RateSchema() {
        super("bd_exrate_tree");
        // Local currency uses key "orgcur", foreign currency uses "cur", the rate table "exctable".
        localeCurrency = new BaseDataProp<>(new CurrencySchema(), entity, "orgcur");
        foreignCurrency = new BaseDataProp<>(new CurrencySchema(), entity, "cur");
        rateTable = new BaseDataProp<>(new RateTableSchema(), entity, "exctable");

    }
}
