/*
 * Hands out updater and query objects bound to one main index and manages the Elasticsearch data
 * indices behind it. Existence checks, listing and deletion build a high-level REST client from
 * the main index, while creation and setting updates go through StorageAccessor and the Storage
 * that the main index resolves to. Creation either refreshes the settings of an existing index or
 * creates a missing one under a distributed lock keyed by both index names.
 */
package kd.fi.bd.business.service.es.client;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import kd.bos.dlock.DLock;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.storage.highlevel.HighLevelAccess;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.es.exp.ESErrorCode;
import kd.fi.bd.interfaces.service.es.client.IESClientService;
import kd.fi.bd.interfaces.service.es.client.IESQuery;
import kd.fi.bd.interfaces.service.es.client.IESUpdater;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;

public class ESClientService implements IESClientService {

	private static final String DATA_INDEX_SUFFIX = "_data";

	@Override
	public IESUpdater getUpdater(String mainIndex) {
		return new ESUpdater(mainIndex);
	}

	@Override
	public IESQuery getQuery(String mainIndex) {
		return new ESQuery(mainIndex);
	}

	/**
	 * Appends the fixed suffix to the prefix CommonUtil derives from the main index, so a prefix
	 * of "abc" would yield "abc_data".
	 */
	@Override
	public String getMainDataIndexFullName(String mainIndex) {
		return CommonUtil.getIndexNamePrefix(mainIndex) + DATA_INDEX_SUFFIX;
	}

	@Override
	public boolean isIndexExists(String mainIndex, String dataIndexFullName) {
		RestHighLevelClient client = HighLevelAccess.createRestHighLevelClient(mainIndex);
		return HighLevelAccess.isIndexExist(client, dataIndexFullName);
	}

	@Override
	public void createIndex(String mainIndex, String dataIndexFullName, ESIndexSettings indexSettings) {
		// An existing index is not recreated; only the settings from indexSettings are pushed to
		// it.
		if (this.isIndexExists(mainIndex, dataIndexFullName)) {
			StorageAccessor.updateIndexSettings(StorageAccessor.getStorage(mainIndex), dataIndexFullName,
					indexSettings.getIndexSettings());
			return;
		}
		// The lock name combines both index names, so creating different data indices does not
		// contend for the same lock.
		try (DLock lock = DLock.create("fi/es/index/" + mainIndex + "/" + dataIndexFullName)) {
			// Waits up to 10000 milliseconds for the lock and fails with ES_INDEX_CREATE_TIMEOUT,
			// carrying both names, if it is not obtained.
			if (!lock.tryLock(TimeUnit.SECONDS.toMillis(10))) {
				throw new KDException(ESErrorCode.ES_INDEX_CREATE_TIMEOUT, new Object[] {mainIndex, dataIndexFullName});
			}

			StorageAccessor.createIndex(StorageAccessor.getStorage(mainIndex), dataIndexFullName,
					indexSettings.getIndexSettings());
		}
	}

	/**
	 * 获取索引
	 */
	@Override
	public String[] getDataIndices(String mainIndex, String indexPattern) {
		try {
			GetIndexRequest request = new GetIndexRequest(indexPattern);
			// Lenient options expand a wildcard pattern to open indices only and do not fail when
			// a name is missing or nothing matches.
			request.indicesOptions(IndicesOptions.lenientExpandOpen());
			RestHighLevelClient client = HighLevelAccess.createRestHighLevelClient(mainIndex);
			GetIndexResponse response = client.indices().get(request, RequestOptions.DEFAULT);

			return response.getIndices();
		} catch (IOException e) {
			// Client I/O failures surface as an unchecked RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 删除索引
	 */
	@Override
	public boolean deleteIndex(String mainIndex, Collection<String> indices) {
		// An empty collection counts as success without contacting the server.
		if (CollectionUtils.isEmpty(indices)) {
			return true;
		}
		DeleteIndexRequest request = new DeleteIndexRequest(indices.toArray(new String[0]));
		try {
			RestHighLevelClient client = HighLevelAccess.createRestHighLevelClient(mainIndex);
			AcknowledgedResponse delete = client.indices().delete(request, RequestOptions.DEFAULT);
			// The result reflects only whether the cluster acknowledged the delete request.
			return delete.isAcknowledged();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取ES服务器配置
	 */
	@Override
	public Optional<Map<String, String>> getServerConfig(String mainIndex) {
		try {
			return Optional.of(ElasticSearchFactory.getServerConfig(mainIndex));
		} catch (KDException e) {
			// Only the platform's Elasticsearch error code becomes an empty Optional; any other
			// KDException propagates to the caller.
			if (e.getErrorCode() == BosErrorCode.bosElasticSearch) {
				return Optional.empty();
			}
			throw e;
		}
	}

}
