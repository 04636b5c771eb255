/*
 * Adds columns to an entry at runtime from field descriptions. rebuildEntityType extends the
 * entry's data type with account and text properties, and the two createDynamicEntryAp methods
 * build grid controls with the same keys. The model and the grid match only when the same entry
 * key and field lists are passed to both sides.
 */
package kd.fi.bd.formplugin.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.control.EntryAp;
import kd.fi.bd.formplugin.info.AccountFieldInfo;
import kd.fi.bd.formplugin.info.FieldInfo;

/**
 * 动态修改分录的实体元数据与表格控件：按字段信息加入科目字段和文本字段
 */
public class DynamicModifyViewAndModelUtil {

    /**
     * Every account property refers to this entity and takes its data entity type as its complex
     * type.
     */
    private static final String ACCOUNT_ENTITY = "bd_accountview";

    private DynamicModifyViewAndModelUtil() {
    }

    /**
     * 在分录的实体类型中加入科目字段和文本字段，同名字段被替换
     *
     * @param mainEntityType 主实体类型
     * @param entryKey       分录标识
     * @param actFields      科目字段
     * @param textFields     文本字段
     */
    public static void rebuildEntityType(MainEntityType mainEntityType, String entryKey, List<AccountFieldInfo> actFields,
            List<FieldInfo> textFields) {
        IDataEntityProperty entryProp = mainEntityType.findProperty(entryKey);
        // instanceof is false for null, so a missing key and a non-entry property both return
        // without changes.
        if (!(entryProp instanceof DynamicCollectionProperty)) {
            return;
        }
        DynamicObjectType entryType = ((DynamicCollectionProperty) entryProp).getDynamicCollectionItemPropertyType();
        // Each account column holds a DynamicObject value of the account entity, named and
        // labelled from the field info.
        for (AccountFieldInfo field : actFields) {
            AccountProp prop = new AccountProp();
            prop.setName(field.getFieldKey());
            prop.setDisplayName(field.getFieldName());
            prop.setBaseEntityId(ACCOUNT_ENTITY);
            prop.setComplexType(EntityMetadataCache.getDataEntityType(ACCOUNT_ENTITY));
            prop.setPropertyType(DynamicObject.class);
            entryType.addProperty(prop);
        }
        for (FieldInfo field : textFields) {
            // Text columns are plain String properties labelled with the field's display name.
            DynamicSimpleProperty prop = new DynamicSimpleProperty(field.getFieldKey(), String.class, null);
            prop.setDisplayName(field.getFieldName());
            entryType.addProperty(prop);
        }
    }

    /**
     * 分录表格中科目字段的控件，显示编码和名称
     */
    public static EntryAp createDynamicEntryAp4Act(String entryKey, List<AccountFieldInfo> actFields) {
        // Each call builds a fresh EntryAp holding only the given fields, so account and text
        // controls come back as two separate sets for the same entry.
        EntryAp entryAp = new EntryAp(entryKey);
        for (AccountFieldInfo field : actFields) {
            AccountEdit fieldEdit = new AccountEdit();
            fieldEdit.setKey(field.getFieldKey());
            fieldEdit.setEntryKey(entryKey);
            // The cell displays the account's number and name properties.
            fieldEdit.setDisplayProp("number,name");
            entryAp.getItems().add(fieldEdit);
        }
        return entryAp;
    }

    /**
     * 分录表格中文本字段的控件
     */
    public static EntryAp createDynamicEntryAp4Text(String entryKey, List<FieldInfo> textFields) {
        EntryAp entryAp = new EntryAp(entryKey);
        for (FieldInfo field : textFields) {
            TextEdit fieldEdit = new TextEdit();
            fieldEdit.setKey(field.getFieldKey());
            // The entry key binds each control to its grid, the same key used on the model side.
            fieldEdit.setEntryKey(entryKey);
            entryAp.getItems().add(fieldEdit);
        }
        return entryAp;
    }
}
