// Stand-in for the host platform's LocaleString.
package kd.bos.dataentity.entity;

public class LocaleString {
}
