// Stand-in for the host platform: operation plug-in run when base data is deleted.
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class BaseDataDeletePlugin extends AbstractOperationServicePlugIn {
}
