// Stand-in for the host platform: a column of a list (key, field, caption, order, visibility).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {

    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private int seq;
    private int visible;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    /** A hyperlink is display-only; not kept here. */
    @Override
    public void setHyperlink(boolean hyperlink) {
    }
}
