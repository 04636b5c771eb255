// Stand-in for the host platform's ConfigurationUtil.
package kd.bos.util;

public class ConfigurationUtil {
}
