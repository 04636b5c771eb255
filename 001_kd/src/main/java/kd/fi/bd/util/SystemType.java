/*
 * Holds three module name constants for bd opplugin, common and formplugin.
 */
package kd.fi.bd.util;

public class SystemType {
	public static final String OPPLUGIN = "fi-bd-opplugin";
	public static final String COMMON = "fi-bd-common";
	public static final String FORMPLUGIN = "fi-bd-formplugin";

}
