// Stand-in for the host platform's SqlParameter.
package kd.bos.dataentity;

public class SqlParameter {
}
