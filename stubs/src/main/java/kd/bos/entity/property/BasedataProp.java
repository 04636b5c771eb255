// Stand-in for the host platform's BasedataProp.
package kd.bos.entity.property;

public class BasedataProp {
}
