// Stand-in for the host platform's Assert.
package kd.bos.orm.util;

public class Assert {
}
