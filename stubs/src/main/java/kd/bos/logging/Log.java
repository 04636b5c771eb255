// Stand-in for the host platform's Log.
package kd.bos.logging;

public class Log {
}
