// Stand-in for the host platform: base of the services that tune flex (assist dimension) fields; does nothing by default.
package kd.bos.form.flex;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.form.flex.event.GridFlexBindDataEvent;

public abstract class AbstractFlexBasedataService {

    public void beforeFlexItemF7(BeforeF7SelectEvent e) {
    }

    public void createFlexControlMetas(FlexControlMetaEvent e) {
    }

    public void afterGridBindData(GridFlexBindDataEvent e) {
    }
}
