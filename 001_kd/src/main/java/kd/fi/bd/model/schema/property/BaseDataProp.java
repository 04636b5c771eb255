package kd.fi.bd.model.schema.property;

import kd.fi.bd.model.schema.BaseDataSchema;

/**
 * 基础资料关联属性的专场表示
 *
 */
public class BaseDataProp<T extends BaseDataSchema> extends ParentProp {

	/**
	 * Schema模型对应的基础资料
	 **/
	private final T schema;

	/**
	 * The new property takes its namespace from nameSpace and hangs directly under
	 * ParentProp.undefined, so its full name is just key.
	 */
	public BaseDataProp(T schema, String nameSpace, String key) {
		super(nameSpace, key);
		this.schema = schema;
	}

	public BaseDataProp(T schema, ParentProp parentProp, String key) {
		super(parentProp, key);
		this.schema = schema;
	}

	public T getSchema() {
		return schema;
	}

	/**
	 * @return 基础资料字段ID显示查询，例: 会计期间.id
	 **/
	public String toStringWithID() {
		return toString() + ".id";
	}

	/**
	 * @return 基础资料字段ID显示查询，例: 会计期间.id
	 **/
	public String toFullNameWithID() {
		return toFullName() + ".id";
	}


	/**
	 * 将其他属性转换为当前基础资料的子属性
	 *
	 * @param prop 需要转换的子属性，例: 人员.电话
	 * @return 转换后的子属性，例: 业务员.人员.电话
	 **/
	public Prop toInnerProp(Prop prop) {
		// The other prop's full path becomes this prop's key, e.g. 业务员 plus 人员.电话 gives 业务员.人员.电话;
		// the other prop's namespace is dropped.
		return new Prop(this, prop.toFullName());
	}

	/**
	 * 将其他基础资料属性转换为当前基础资料属性的子属性资料属性
	 *
	 * @param prop 需要转换的子资料属性，例: 人员.部门
	 * @return 转换后的子资料属性，例: 业务员.人员.部门
	 **/
	public BaseDataProp<? extends BaseDataSchema> toInnerProp(BaseDataProp<? extends BaseDataSchema> prop) {
		// Keeps the other prop's schema so the nested property still resolves to the same base
		// data type.
		return new BaseDataProp<>(prop.schema, this, prop.toFullName());
	}
}
