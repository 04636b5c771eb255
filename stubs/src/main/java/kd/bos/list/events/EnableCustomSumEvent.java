// Stand-in for the host platform: asks a list plug-in whether the list sums its columns itself.
package kd.bos.list.events;

public class EnableCustomSumEvent {

    private boolean enableCustomSum;

    public boolean isEnableCustomSum() {
        return enableCustomSum;
    }

    public void setEnableCustomSum(boolean enableCustomSum) {
        this.enableCustomSum = enableCustomSum;
    }
}
