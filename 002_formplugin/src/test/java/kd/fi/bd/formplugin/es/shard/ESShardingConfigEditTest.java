/*
 * Tests the sharding config edit form with a fake search client registered in the service factory
 * in place of the real one. Opening the form rebuilds the "indices" entry from the data indices
 * the client reports for the main index. After a successful save, the entry follows the new main
 * index and the model is left unchanged. A failed save leaves the edits marked as changed.
 * tearDown registers the real client class again, so later tests get the real service.
 */
package kd.fi.bd.formplugin.es.shard;

import static org.junit.Assert.*;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.junit.After;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.business.service.es.client.ESClientService;
import kd.fi.bd.business.service.es.client.ESIndexSettings;
import kd.fi.bd.formplugin.Screens;
import kd.fi.bd.interfaces.service.es.client.IESClientService;
import kd.fi.bd.interfaces.service.es.client.IESQuery;
import kd.fi.bd.interfaces.service.es.client.IESUpdater;

public class ESShardingConfigEditTest {

    /** The search server (there is none in memory): main index "gl_voucher" has two data indices. */
    public static class FakeClient implements IESClientService {
        /**
         * Any main index other than gl_voucher gets an empty array, so switching to gl_other
         * leaves the entry with no rows.
         */
        public String[] getDataIndices(String mainIndex, String pattern) {
            return "gl_voucher".equals(mainIndex) ? new String[] {"a_2023_data", "a_2024_data"} : new String[0];
        }
        /**
         * The remaining methods only satisfy the interface, with null, false, empty or no-op
         * results.
         */
        public IESUpdater getUpdater(String e) { return null; }
        public IESQuery getQuery(String e) { return null; }
        public String getMainDataIndexFullName(String e) { return null; }
        public boolean isIndexExists(String e, String n) { return false; }
        public void createIndex(String e, String n, ESIndexSettings s) { }
        public boolean deleteIndex(String e, Collection<String> n) { return true; }
        public Optional<Map<String, String>> getServerConfig(String s) { return Optional.empty(); }
    }

    @After
    public void tearDown() {
        // The factory key is the interface's simple name, so restoring the real class under that
        // same key undoes the fake for later tests.
        BDGLServiceFactory.putService(IESClientService.class.getSimpleName(), ESClientService.class.getName());
    }

    @Test
    public void indicesEntryFollowsTheShardsOfTheMainIndex() throws Exception {
        Class.forName(ESServiceHelper.class.getName()); // its own registrations first, then the fake
        BDGLServiceFactory.putService(IESClientService.class.getSimpleName(), FakeClient.class.getName());
        ESShardingConfigEdit plugin = new ESShardingConfigEdit();
        DynamicObject config = Screens.obj("bd_es_sharding_config", false, "mainindex", "gl_voucher");
        // A stale "old" row is added so the test shows the entry is replaced, not appended to: two
        // rows remain after opening, both from the fake.
        config.getDynamicObjectCollection("indices").addNew().set("shardingindex", "old");
        IDataModel model = Screens.open(plugin, new BillView(), config, OperationStatus.EDIT, null).getModel();
        assertEquals(2, model.getEntryRowCount("indices"));
        assertEquals("a_2024_data", model.getEntryRowEntity("indices", 1).getString("shardingindex"));
        // Rebuilding the entry on open does not count as a user change.
        assertFalse(model.getDataChanged());

        model.setValue("mainindex", "gl_other");
        Screens.operate(plugin, new FormOperate(), "save");
        // After the main index switches to one with no data indices and the save runs, the entry
        // is cleared and the model is clean again.
        assertEquals(0, model.getEntryRowCount("indices"));
        assertFalse(model.getDataChanged());
    }

    @Test
    public void aFailedSaveKeepsTheEditsUnsaved() throws Exception {
        Class.forName(ESServiceHelper.class.getName());
        BDGLServiceFactory.putService(IESClientService.class.getSimpleName(), FakeClient.class.getName());
        ESShardingConfigEdit plugin = new ESShardingConfigEdit();
        DynamicObject config = Screens.obj("bd_es_sharding_config", false, "mainindex", "gl_voucher");
        IDataModel model = Screens.open(plugin, new BillView(), config, OperationStatus.EDIT, null).getModel();
        model.setValue("mainindex", "gl_other");
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        // Calling afterDoOperation directly with an unsuccessful result simulates a failed save.
        // The mainindex change must stay pending.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate(), "save", failed));
        assertTrue(model.getDataChanged());
    }
}
