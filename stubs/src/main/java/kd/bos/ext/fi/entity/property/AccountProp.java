// Stand-in for the host platform's AccountProp.
package kd.bos.ext.fi.entity.property;

public class AccountProp {
}
