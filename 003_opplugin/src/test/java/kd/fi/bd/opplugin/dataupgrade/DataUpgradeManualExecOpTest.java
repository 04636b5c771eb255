/*
 * Tests that DataUpgradeManualExecOp, in beginOperationTransaction, creates each selected
 * bd_glupgrade row's classname by name and calls execute with that row's service name and id, in
 * row order. RecordingUpgrade records each call in RUNS, where the test reads them.
 */
package kd.fi.bd.opplugin.dataupgrade;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.DataStore;
import kd.fi.bd.business.service.dataupgrade.DataUpgradeParam;
import kd.fi.bd.business.service.dataupgrade.IUpgradeService;

public class DataUpgradeManualExecOpTest {

    /**
     * Static because the op makes its own instances by name, so the test has no reference to them.
     */
    static final List<String> RUNS = new ArrayList<>();

    /** An upgrade service the task starts by class name. */
    public static class RecordingUpgrade implements IUpgradeService {
        @Override
        public void execute(DataUpgradeParam param) {
            RUNS.add(param.getServiceName() + "#" + param.getTaskId());
        }
    }

    @Test
    public void startsEachSelectedTaskByItsClassName() {
        DataStore.clear();
        DataUpgradeManualExecOp op = new DataUpgradeManualExecOp();
        DynamicObject a = saved("bd_glupgrade", "servicename", "svcA", "classname", RecordingUpgrade.class.getName());
        DynamicObject b = saved("bd_glupgrade", "servicename", "svcB", "classname", RecordingUpgrade.class.getName());
        op.beginOperationTransaction(new BeginOperationTransactionArgs(new DynamicObject[] {a, b}));
        assertEquals(Arrays.asList("svcA#" + a.getPkValue(), "svcB#" + b.getPkValue()), RUNS);
    }
}
