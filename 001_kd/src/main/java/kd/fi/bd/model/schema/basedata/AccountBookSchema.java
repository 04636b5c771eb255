/*
 * Schema for gl_accountbook. Besides the base-data fields, it links organization, book type, start
 * and current period, period type, year-profit account and base currency, each through a freshly
 * built nested schema.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * <p>
 * 会计账簿
 */
public class AccountBookSchema extends BaseDataSchema {

    public final Prop isBizUnit;
    public final BaseDataProp<OrgSchema> org;
    public final BaseDataProp<BookTypeSchema> bookType;
    public final BaseDataProp<PeriodSchema> startPeriod;
    public final BaseDataProp<PeriodSchema> curPeriod;
    public final BaseDataProp<PeriodTypeSchema> periodType;
    public final BaseDataProp<AccountSchema> profitOnYearAcct;
    public final BaseDataProp<CurrencySchema> localeCurrency;

    public AccountBookSchema() {
        super("gl_accountbook");
        isBizUnit = new Prop(entity, "isbizunit");
        org = new BaseDataProp<>(new OrgSchema(), entity,"org");
        // Property keys differ from field names here: bookType uses bookstype, profitOnYearAcct
        // uses yearprofitacct and localeCurrency uses basecurrency.
        bookType = new BaseDataProp<>(new BookTypeSchema(), entity,"bookstype" );
        startPeriod = new BaseDataProp<>(new PeriodSchema(), entity, "startperiod");
        curPeriod = new BaseDataProp<>(new PeriodSchema(), entity, "curperiod");
        periodType = new BaseDataProp<>(new PeriodTypeSchema(), entity, "periodtype");
        // Building the AccountSchema also builds its account table, assist item, currency and
        // organization schemas, so one account book schema constructs a whole graph of nested
        // schemas.
        profitOnYearAcct = new BaseDataProp<>(new AccountSchema(), entity, "yearprofitacct");
        localeCurrency = new BaseDataProp<>(new CurrencySchema(), entity, "basecurrency");

    }
}
