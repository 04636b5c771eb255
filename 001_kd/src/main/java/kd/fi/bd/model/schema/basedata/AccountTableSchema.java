/*
 * Schema for bd_accounttable whose extra properties all sit on the comassistentry entry
 * collection. A static instance is built when the class initialises.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * <p>
 * 科目表
 * 包括了单一属性
 */
public class AccountTableSchema extends BaseDataSchema {

    /**
     * Built during class initialisation, so loading this class is enough to put a bd_accounttable
     * schema in the SchemaFactory cache unless one is already there.
     */
    public static AccountTableSchema instance = new AccountTableSchema();

    public AccountTableSchema() {
        super("bd_accounttable");
    }

    /**
     * 辅助账项
     */
    public final ParentProp comAssistEntry = new ParentProp(entity, "comassistentry");
    /**
     * Instance initialisers run in declaration order after super, so comAssistEntry must stay
     * above the properties that take it as parent, or those properties would receive null.
     */
    public final Prop comAssistEntryId = new Prop(comAssistEntry, "id");
    public final Prop comAssistNumber = new Prop(comAssistEntry, "comassistnumber");
    public final Prop comAssistName = new Prop(comAssistEntry, "comassistname");
    public final Prop valueSourceType = new Prop(comAssistEntry, "valuesourcetype");
    public final Prop valueSource = new Prop(comAssistEntry, "valuesource");
    public final Prop assistantValueSource = new Prop(comAssistEntry, "assistantvaluesource");
    public final Prop isBalanced = new Prop(comAssistEntry, "isbalance");
    public final Prop isRequired = new Prop(comAssistEntry, "isrequire");
    public final Prop accheck = new Prop(comAssistEntry, "accheck");




}
