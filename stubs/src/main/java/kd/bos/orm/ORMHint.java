// Stand-in for the host platform: hints for how the ORM builds a query.
package kd.bos.orm;

public class ORMHint {

    public enum JoinHint {
        LEFT, INNER
    }

    private boolean useInnerJoinOpt = true;

    public boolean isUseInnerJoinOpt() {
        return useInnerJoinOpt;
    }

    public void setUseInnerJoinOpt(boolean useInnerJoinOpt) {
        this.useInnerJoinOpt = useInnerJoinOpt;
    }
}
