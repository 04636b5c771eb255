/*
 * Schema for bos_flex_property items under organization control, adding flex field, value type,
 * value source and assistant-data group properties.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.property.Prop;

/**
 * <p>
 * 辅助核算项目基础资料Schema模型
 */
public class AssistAccountItemSchema extends BaseDataWithCtrlStrategySchema {

    /**
     * Created at class initialisation, before any other instance of this class.
     */
    public static AssistAccountItemSchema instance = new AssistAccountItemSchema();

    /**
     * 属性
     */
    public final Prop flexField;
    /**
     * 取值来源
     */
    public final Prop valueType;
    /**
     * 辅助资料类型
     */
    public final Prop valueSource;

    /**
     * 辅助资料组
     */
    public final Prop assistDataGroup;


    public AssistAccountItemSchema() {
        super("bos_flex_property");
        flexField = new Prop(entity, "flexfield");
        valueType = new Prop(entity, "valuetype");
        valueSource = new Prop(entity, "valuesource");
        // The assistant-data group field is stored under the key assistanttype.
        assistDataGroup = new Prop(entity, "assistanttype");
    }
}
