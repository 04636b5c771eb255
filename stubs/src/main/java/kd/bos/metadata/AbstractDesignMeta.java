// Stand-in for the host platform: design metadata of a form or entity.
package kd.bos.metadata;

public abstract class AbstractDesignMeta {

    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
