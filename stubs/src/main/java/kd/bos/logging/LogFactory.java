// Stand-in for the host platform's LogFactory.
package kd.bos.logging;

public class LogFactory {
}
