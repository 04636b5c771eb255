/*
 * Names the org change record entity and its fields for the changed org, change time, change type,
 * and old and new parent.
 */
package kd.fi.bd.consts;

public class OrgChangeConst {
	public static final String ENTITY = "bd_org_changeinfo";
	
	public static final String ORG = "org"; //changed-org
	public static final String CHANGE_TIME = "createtime"; //change-time
	public static final String CHANGE_TYPE = "type"; //changed-type
	
	public static final String OLD_PARENT = "oldparent";
	public static final String NEW_PARENT = "newparent";
}
