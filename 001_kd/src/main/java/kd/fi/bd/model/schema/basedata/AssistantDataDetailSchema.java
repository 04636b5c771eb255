/*
 * Schema for bos_assistantdata_detail that adds a group property. Its static INSTANCE is created
 * and cached when the class initialises, unless that entity is already cached.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * @Description 辅助资料明细
 */
public class AssistantDataDetailSchema extends BaseDataSchema {

	public static final AssistantDataDetailSchema INSTANCE = new AssistantDataDetailSchema();

	/**
	 * 分组
	 */
	public final Prop group;


	public AssistantDataDetailSchema() {
		super("bos_assistantdata_detail");
		this.group = new Prop(entity, "group");
	}
}
