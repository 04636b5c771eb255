/*
 * Holds an assignment outcome: a ResultType status and a set of messages. The set starts empty, so
 * callers add to getMsgs directly, and duplicate messages collapse into one.
 */
package kd.fi.bd.assign;

import java.util.HashSet;
import java.util.Set;

/**
 * 分配返回状态
 *
 *
 */
public class AssignResult {

    public AssignResult(ResultType resultType) {

        this.resultType = resultType;
        this.msgs = new HashSet<>(10);
    }

    public enum ResultType {

        success, failed, fast_failed, locking, skip;
    }

    /**
     * 信息
     */
    private Set<String> msgs;

    /**状态*/
    private ResultType resultType;

    public ResultType getResultType() {
        return resultType;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }

    public Set<String> getMsgs() {
        return msgs;
    }

    public void setMsgs(Set<String> msgs) {
        this.msgs = msgs;
    }
}
