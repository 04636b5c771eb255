// Stand-in for the host platform's QCP.
package kd.bos.orm.query;

public class QCP {
}
