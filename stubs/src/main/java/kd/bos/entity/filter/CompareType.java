// Stand-in for the host platform: the compare type chosen on a filter row.
package kd.bos.entity.filter;

public class CompareType {
    private String id;
    private String name;

    public CompareType() {
    }

    public CompareType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
