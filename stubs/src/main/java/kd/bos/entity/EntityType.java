// Stand-in for the host platform's EntityType.
package kd.bos.entity;

public class EntityType {
}
