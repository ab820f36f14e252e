// Stand-in for the host platform's basedata form plug-in base; the events are the form plug-in's.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
