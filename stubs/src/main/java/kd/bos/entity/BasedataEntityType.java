// Stand-in for the host platform's BasedataEntityType.
package kd.bos.entity;

public class BasedataEntityType {
}
