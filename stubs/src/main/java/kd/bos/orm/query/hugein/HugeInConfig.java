// Stand-in for the host platform's HugeInConfig.
package kd.bos.orm.query.hugein;

public class HugeInConfig {
}
