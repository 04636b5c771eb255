/*
 * Schema for bd_accountview with its own fields plus two entry collections: assist item types
 * under checkitementry and currencies under currencyentry.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.annotation.EntityMapping;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * <p>
 * 会计科目 - 基础资料模型
 */
@EntityMapping(typeName = "kd.fi.bd.model.entity.Account")
public class AccountSchema extends BaseDataWithCtrlStrategySchema {

    public final Prop acctTable;
    public final Prop level;
    public final Prop longNum;
    public final Prop isLeaf;
    public final Prop isAssist;
    public final Prop isQty;
    public final Prop dc;
    public final ParentProp assistAccountTypeEntry;
    public final BaseDataProp<AssistAccountItemSchema> assistAccountItemType;
    public final ParentProp currencyEntry;
    public final Prop currencyAcctType;
    public final BaseDataProp<CurrencySchema> acctCurrency;

    public AccountSchema() {
        super("bd_accountview");
        // acctTable is declared as Prop yet holds a BaseDataProp, which compiles only because
        // BaseDataProp is a Prop subtype. It links to bd_accounttable.
        acctTable = new BaseDataProp<>(new AccountTableSchema(), entity,"accounttable");
        level = new Prop(entity, "level");
        longNum = new Prop(entity, "longnumber");
        isLeaf = new Prop(entity, "isleaf");
        isAssist = new Prop(entity, "isassist");
        isQty = new Prop(entity, "isqty");
        dc = new Prop(entity, "dc");
        // Each ParentProp must be assigned before the properties built on it, because those
        // properties take the entry rather than the entity name as their parent.
        assistAccountTypeEntry = new ParentProp(entity, "checkitementry");
        assistAccountItemType = new BaseDataProp<>(new AssistAccountItemSchema(), assistAccountTypeEntry, "asstactitem");
        currencyEntry = new ParentProp(entity, "currencyentry");
        // currencyAcctType and acctCurrency both hang off currencyentry, keyed acctcurrency and
        // currency.
        currencyAcctType = new Prop(currencyEntry, "acctcurrency");
        acctCurrency =  new BaseDataProp<>(new CurrencySchema(), currencyEntry, "currency");

    }

}
