// Stand-in for the host platform's XDBConfig.
package kd.bos.xdb;

public class XDBConfig {
}
