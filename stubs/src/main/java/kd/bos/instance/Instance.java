// Stand-in for the host platform: identity of this (single, local) service instance.
package kd.bos.instance;

public class Instance {

    public static String getInstanceId() {
        return "local-instance";
    }

    public static String getAppName() {
        return "fi-bd-local";
    }
}
