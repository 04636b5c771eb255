// Stand-in for the host platform's Instance.
package kd.bos.instance;

public class Instance {
}
