/*
 * Immutable, serializable record that compares the assist item group ids of one mapping row's
 * source account with those of its target account. The constructor sets every field once, and
 * getters read them.
 */
package kd.fi.bd.formplugin.info;

import java.io.Serializable;
import java.util.List;

/**
 * 对照行源科目与目标科目的辅助项对比信息；目标科目为空时目标相关值为null
 */
public class AssgrepCompareInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long srcActTableId;

    private Long srcActId;

    /**
     * Both lists are stored as passed, not copied, so later changes the caller makes to them show
     * through the getters.
     */
    private List<Long> srcAssgrepIdList;

    private Long goalActTableId;

    private Long goalActId;

    private List<Long> goalAssgrepIdList;

    /**
     * Position of the compared row, a primitive int, so unlike the id fields it can never be null.
     */
    private int seq;

    public AssgrepCompareInfo(Long srcActTableId, Long srcActId, List<Long> srcAssgrepIdList, Long goalActTableId,
            Long goalActId, List<Long> goalAssgrepIdList, int seq) {
        this.srcActTableId = srcActTableId;
        this.srcActId = srcActId;
        this.srcAssgrepIdList = srcAssgrepIdList;
        this.goalActTableId = goalActTableId;
        this.goalActId = goalActId;
        this.goalAssgrepIdList = goalAssgrepIdList;
        this.seq = seq;
    }

    public Long getSrcActTableId() {
        return srcActTableId;
    }

    public Long getSrcActId() {
        return srcActId;
    }

    public List<Long> getSrcAssgrepIdList() {
        return srcAssgrepIdList;
    }

    public Long getGoalActTableId() {
        return goalActTableId;
    }

    public Long getGoalActId() {
        return goalActId;
    }

    public List<Long> getGoalAssgrepIdList() {
        return goalAssgrepIdList;
    }

    public int getSeq() {
        return seq;
    }
}
