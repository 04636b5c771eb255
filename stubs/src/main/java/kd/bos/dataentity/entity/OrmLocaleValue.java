// Stand-in for the host platform: a multilingual value as read by the ORM.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
