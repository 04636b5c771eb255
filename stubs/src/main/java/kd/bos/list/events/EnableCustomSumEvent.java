// Stand-in for the host platform: asks a list plug-in whether the list sums its columns itself (no sums here).
package kd.bos.list.events;

public class EnableCustomSumEvent {

    public void setEnableCustomSum(boolean enableCustomSum) {
    }
}
