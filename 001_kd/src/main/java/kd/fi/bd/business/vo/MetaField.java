package kd.fi.bd.business.vo;

/**
 * One configured field: the entity it belongs to, its metadata id (field key), its database column
 * and its tag (an MCT value or "currency"/"exratetable").
 */
public class MetaField {

    private final String entityId;
    private final String metaId;
    private final String dbId;
    private final String fieldTag;

    /**
     * All four values are fixed here and never change. None is checked, so a null is kept as
     * given.
     */
    public MetaField(String entityId, String metaId, String dbId, String fieldTag) {
        this.entityId = entityId;
        this.metaId = metaId;
        this.dbId = dbId;
        this.fieldTag = fieldTag;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getMetaId() {
        return metaId;
    }

    public String getDbId() {
        return dbId;
    }

    public String getFieldTag() {
        return fieldTag;
    }

    @Override
    public String toString() {
        // Shows all four fields so a logged field can be traced back to its entity and column.
        return "MetaField{" + "entityId='" + entityId + '\'' + ", metaId='" + metaId + '\'' + ", dbId='" + dbId + '\''
                + ", fieldTag='" + fieldTag + '\'' + '}';
    }
}
