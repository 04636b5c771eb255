/*
 * Value holder for one assist entry's id and its must-input, leaf and AC flags, each exposed
 * through both a primitive getter and a boxed getter.
 */
package kd.fi.bd.vo;

public class AssistEntryVO {

    private Long id;

    private Boolean mustInput;

    private Boolean isLeaf;

    private Boolean isAc;

    /**
     * The fields are boxed but are only ever set from primitives, here and in the setters, so the
     * primitive getters never unbox null.
     */
    public AssistEntryVO(long id, boolean mustInput, boolean isLeaf, boolean isAc) {
        this.id = id;
        this.mustInput = mustInput;
        this.isLeaf = isLeaf;
        this.isAc = isAc;
    }

    public long getId() {
        return id;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public boolean isAc() {
        return isAc;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public void setAc(boolean ac) {
        isAc = ac;
    }

    /**
     * Returns the same stored value as isMustInput, boxed instead of unboxed; getLeaf and getAc
     * pair with isLeaf and isAc the same way.
     */
    public Boolean getMustInput() {
        return mustInput;
    }

    public Boolean getLeaf() {
        return isLeaf;
    }

    public Boolean getAc() {
        return isAc;
    }

    @Override
    public String toString() {
        return "AssistEntryVO{" +
                "id=" + id +
                ", mustInput=" + mustInput +
                ", isLeaf=" + isLeaf +
                ", isAc=" + isAc +
                '}';
    }
}
