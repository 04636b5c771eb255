// Stand-in for the host platform: hints for how the ORM builds a query (accepted, not used here).
package kd.bos.orm;

public class ORMHint {

    public enum JoinHint {
        LEFT, INNER
    }

    /**
     * The option is dropped in this stub, while the platform's ORM applies it when it builds a
     * query's joins.
     */
    public void setUseInnerJoinOpt(boolean useInnerJoinOpt) {
    }
}
