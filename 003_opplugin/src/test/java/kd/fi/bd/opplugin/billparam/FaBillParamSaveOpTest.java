/*
 * Tests the fixed-asset bill parameter save validator. The cases are a parameter marked not
 * modifiable, a second configuration with the same parameter, type and org, and a value longer
 * than 200 characters. setUp stores type P1 and org O1, and param builds unsaved rows for them.
 */
package kd.fi.bd.opplugin.billparam;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class FaBillParamSaveOpTest {

    private DynamicObject type;
    private DynamicObject org;

    @Before
    public void setUp() {
        DataStore.clear();
        type = saved("fa_billparamtype", "number", "P1");
        org = saved("bos_org", "number", "O1");
    }

    private DynamicObject param(DynamicObject org, boolean canModify, String value) {
        return obj("fa_billparam", "param", "P1", "paramtype", type, "org", org, "canmodify", canModify, "value", value);
    }

    @Test
    public void saveRefusesLockedParamAndRepeatedConfigButNotTheStoredOneItself() {
        DynamicObject stored = store(param(org, true, "a"));
        // Both messages belong to the new row, which is not modifiable and repeats the stored
        // configuration; the stored row matches only itself and passes.
        assertEquals(Arrays.asList("该参数不可修改。", "已经存在相同的配置，请修改参数或启用已有配置。"),
                validate(validator(new FaBillParamSaveOp()), "fa_billparam", option(), param(org, false, "b"), stored));
    }

    @Test
    public void otherOrgIsNoRepeatButValueOver200CharsIs() {
        store(param(org, true, "a"));
        char[] text = new char[201];
        Arrays.fill(text, 'x');
        // Org O2 differs from the stored row's org, so the only message is the length check: 201
        // characters are refused and 200 pass.
        DynamicObject other = param(saved("bos_org", "number", "O2"), true, new String(text));
        assertEquals(Collections.singletonList("参数值最多输入“200”个字符。"), validate(validator(new FaBillParamSaveOp()), "fa_billparam", option(), other));
        other.set("value", new String(text, 0, 200));
        assertEquals(Collections.emptyList(), validate(validator(new FaBillParamSaveOp()), "fa_billparam", option(), other));
    }
}
