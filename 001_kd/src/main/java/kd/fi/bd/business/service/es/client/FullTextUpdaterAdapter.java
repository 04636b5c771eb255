/*
 * Extends the platform full-text updater so that property, insert and delete calls always target
 * the main index given at construction.
 */
package kd.fi.bd.business.service.es.client;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.impl.FullTextUpdaterImpl;
import kd.fi.bd.interfaces.service.es.client.IESUpdater;

public class FullTextUpdaterAdapter extends FullTextUpdaterImpl implements IESUpdater {
	private final String mainIndex;

	protected FullTextUpdaterAdapter(String mainIndex) {
		super(mainIndex);
		this.mainIndex = mainIndex;
	}

	/**
	 * dataIndexName is an inherited field, and only this constructor assigns it here.
	 */
	protected FullTextUpdaterAdapter(String mainIndex, String dataIndexName) {
		super(mainIndex);
		this.mainIndex = mainIndex;
		this.dataIndexName = dataIndexName;
	}

	@Override
	public String getMainIndex() {
		return mainIndex;
	}

	@Override
	public String getDataIndexName() {
		return dataIndexName;
	}

	@Override
	public void addProperty(MatchProperty[] matchProperties) {
		super.addProperty(mainIndex, matchProperties);
	}

	@Override
	public void insert(BatchValue[] batchValues) {
		super.insert(mainIndex, batchValues);
	}

	@Override
	public void delete(Object[] ids) {
		super.delete(mainIndex, ids);
	}

	/**
	 * Deletes by query every row in the data index whose entity name equals the main index, using
	 * the inherited storage.
	 */
	@Override
	public void clearData() {
		StorageAccessor.clearData(storage, mainIndex, dataIndexName);
	}
}
