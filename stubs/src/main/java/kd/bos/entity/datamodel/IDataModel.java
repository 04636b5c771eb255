// Stand-in for the host platform: the data model of a form (one data entity with its entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setValue(String key, Object value, int rowIndex, int parentRowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    void createNewData();

    void createNewData(DynamicObject dataEntity);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int endRowIndex);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    void deleteEntryData(String entryKey);

    void clearNoDataRow();

    void beginInit();

    void endInit();

    boolean isInitializing();

    void updateCache();

    void setDataChanged(boolean dataChanged);

    boolean getDataChanged();

    void putContextVariable(String key, Object value);

    Object getContextVariable(String key);

    void removeContextVariable(String key);
}
