// Stand-in for the host platform: a column added to a bill list (field number, width).
package kd.bos.list;

public class BillListColumnDesc {

    private String number;
    private int width;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
