// Stand-in for the host platform's bill form plug-in base; the events are the form plug-in's.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
