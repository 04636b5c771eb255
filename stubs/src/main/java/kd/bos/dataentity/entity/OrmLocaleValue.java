// Stand-in for the host platform's OrmLocaleValue.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
}
