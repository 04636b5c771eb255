// Stand-in for the host platform: plug-in of the batch import dialog; names the options locked on it.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

public class BatchImportPlugin extends AbstractFormPlugin {

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }
}
