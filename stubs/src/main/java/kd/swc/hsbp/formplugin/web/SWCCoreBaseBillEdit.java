// Stand-in for the maker's base bill form plug-in of the salary cloud.
package kd.swc.hsbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class SWCCoreBaseBillEdit extends AbstractBillPlugIn {
}
