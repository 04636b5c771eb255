/*
 * Tests the enable and disable plug-ins for Elasticsearch sharding records. Each run calls
 * beginOperationTransaction and checks three things: exactly one error, the record whose index has
 * no switch row in t_fa_billparam failing with "ES disable failed", and which entities remain.
 * setUp seeds a single switch row, set to true, for idx_known.
 */
package kd.fi.bd.opplugin.es.shard;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.DataStore;

public class ESShardingPluginTest {

    private DynamicObject known;
    private DynamicObject unknown;

    @Before
    public void setUp() {
        DataStore.clear();
        tables("t_fa_billparam (fparam varchar(100), fvalue varchar(200))");
        // The switch key is a fixed prefix followed by the index name, and only idx_known has one.
        sql("INSERT INTO t_fa_billparam VALUES ('fi.ex-indexing.enable.es.idx_known', 'true')");
        known = saved("bd_es_sharding", "mainindex", "idx_known");
        unknown = saved("bd_es_sharding", "mainindex", "idx_unknown");
    }

    /** Runs the plug-in's events; the index without an indexing switch fails. Returns the entities that go on. */
    private DynamicObject[] run(AbstractOperationServicePlugIn plugin, DynamicObject... entities) {
        // The plug-in drops failing entities from these args, so reading them afterwards gives the
        // entities that go on.
        BeginOperationTransactionArgs e = new BeginOperationTransactionArgs(entities);
        plugin.beginOperationTransaction(e);
        assertFalse(plugin.getOperationResult().isSuccess());
        assertEquals(1, plugin.getOperationResult().getAllErrorInfo().size());
        OperateErrorInfo error = plugin.getOperationResult().getAllErrorInfo().get(0);
        // Both plug-ins report the same message for the index without a switch.
        assertEquals(unknown.getPkValue() + ":ES disable failed", error.getPkValue() + ":" + error.getMessage());
        return e.getDataEntities();
    }

    @Test
    public void enableKeepsOnlyIndicesWhoseSwitchWasTurnedOff() {
        // Enable keeps the known record and drops the unknown one.
        assertArrayEquals(new DynamicObject[] {known}, run(new ESShardingEnablePlugin(), known, unknown));
        // The single switch row now reads false, so enabling writes false to the switch.
        assertEquals(Collections.singletonList("false"), column("select fvalue from t_fa_billparam"));
    }

    @Test
    public void disableDropsIndicesWhoseSwitchCannotBeTurnedOff() {
        // (an index whose switch is turned off goes on to the Elasticsearch client, which is not here)
        assertArrayEquals(new DynamicObject[0], run(new ESShardingDisablePlugin(), unknown));
    }
}
