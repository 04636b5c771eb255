/*
 * Schema for bos_org carrying only the inherited base-data properties.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;

/**
 * @Description 组织
 */
public class OrgSchema extends BaseDataSchema {

	public OrgSchema() {
		super("bos_org");
	}
}
