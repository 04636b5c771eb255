// Stand-in for the host platform: base of bill form plug-ins (the event methods come from AbstractFormPlugin).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
