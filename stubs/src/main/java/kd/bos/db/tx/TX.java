// Stand-in for the host platform's TX.
package kd.bos.db.tx;

public class TX {
}
