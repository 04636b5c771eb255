/*
 * ORM-mapped bean for table T_GL_ASSIST on the "gl" route, with id as the FID BIGINT primary key
 * and value as the FVALUE VARCHAR column; the mapping annotations sit on the getters.
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * description:核算维度组合VO
 */
@DataEntityTypeAttribute(tableName = "T_GL_ASSIST", dbRouteKey = "gl")
public class AssgrpVO implements Serializable {

	private static final long serialVersionUID = -1;

	/**
	 * ID
	 */
	private Long id;
	/**
	 * 核算项目组值
	 */
	private String value;

	/**
	 * Leaves both fields null until they are set.
	 */
	public AssgrpVO() {
	}


	@SimplePropertyAttribute(alias = "FID", dbType = Types.BIGINT, isPrimaryKey = true)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@SimplePropertyAttribute(alias = "FVALUE", dbType = Types.VARCHAR)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
