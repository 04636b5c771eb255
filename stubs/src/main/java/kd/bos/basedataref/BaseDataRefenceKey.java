// Stand-in for the host platform: one place (entity, table, column) that references a basedata entity.
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;

public class BaseDataRefenceKey {
    private final String refFlexProperty;
    private String refEntityKey;
    private String refTable;
    private String refCol;

    private BaseDataRefenceKey(String refFlexProperty) {
        this.refFlexProperty = refFlexProperty;
    }

    /** refFlexProperty: the flex property the reference goes through, or null for a plain column. */
    public static BaseDataRefenceKey create(BasedataEntityType baseEntityType, String refFlexProperty) {
        return new BaseDataRefenceKey(refFlexProperty);
    }

    public boolean isRefFlexProperty() {
        return refFlexProperty != null;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public void setRefEntityKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }

    public void setRefTable(String refTable) {
        this.refTable = refTable;
    }

    public String getRefCol() {
        return refCol;
    }

    public void setRefCol(String refCol) {
        this.refCol = refCol;
    }
}
