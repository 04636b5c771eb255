package kd.fi.bd.indexing.constant;

import kd.bos.fulltext.FTCompare;

/**
 * Text match modes mapped to the full-text comparison each one uses.
 */
public enum ESTextMatchModeEnum {
    Wildcard(FTCompare.LIKE),
    Match(FTCompare.MATCH),
    /**
     * Shares MATCH with Match, so getValue alone cannot tell these two modes apart.
     */
    NGGram(FTCompare.MATCH);
    private final FTCompare value;

    ESTextMatchModeEnum(FTCompare value) {
        this.value = value;
    }

    public FTCompare getValue() {
        return value;
    }

}
