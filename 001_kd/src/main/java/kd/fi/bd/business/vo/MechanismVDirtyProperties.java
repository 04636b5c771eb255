/*
 * Mutable holder for changed properties and for the indexes of deleted and added entry rows; no
 * list is created up front, so each getter returns null until its setter runs.
 */
package kd.fi.bd.business.vo;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MechanismVDirtyProperties {
    private List<IDataEntityProperty> changedProperties;
    /**
     * Lists are stored as passed, with no copy and no check on index range, order or duplicates.
     */
    private List<Integer> deletedEntryRows;
    private List<Integer> addedEntryRows;

    public List<IDataEntityProperty> getChangedProperties() {
        return changedProperties;
    }

    public void setChangedProperties(List<IDataEntityProperty> changedProperties) {
        this.changedProperties = changedProperties;
    }

    public List<Integer> getDeletedEntryRows() {
        return deletedEntryRows;
    }

    public void setDeletedEntryRows(List<Integer> deletedEntryRows) {
        this.deletedEntryRows = deletedEntryRows;
    }

    public List<Integer> getAddedEntryRows() {
        return addedEntryRows;
    }

    public void setAddedEntryRows(List<Integer> addedEntryRows) {
        this.addedEntryRows = addedEntryRows;
    }
}
