/*
 * Locks the two radio options "radiofield1" and "radiofield2" by default on the batch import
 * screen.
 */
package kd.fi.bd.opplugin.descasstacttype;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class AssociatedAccountImportPlugin extends BatchImportPlugin {
    @Override
    public List<String> getDefaultLockUIs() {
        // 默认锁定的界面选项
        List<String> lockUIs = new ArrayList<>(2);
        lockUIs.add("radiofield1");
        lockUIs.add("radiofield2");
        return lockUIs;
    }

    
}
