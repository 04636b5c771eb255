// Stand-in for the host platform's Lang.
package kd.bos.lang;

public class Lang {
}
