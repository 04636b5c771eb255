// Stand-in for the host platform's MainEntityType.
package kd.bos.entity;

public class MainEntityType {
}
