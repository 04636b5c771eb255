// Stand-in for the host platform: base data controller plug-in; subclasses narrow the base data filter.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class AbstractBasedataController {

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
