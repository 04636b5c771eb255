// Stand-in for the host platform's QParameter.
package kd.bos.orm.query;

public class QParameter {
}
