// Stand-in for the SDK extension point of bill-entry import (a marker).
package kd.sdk.swc.hpdi.formplugin.extpoint.bizdata;

public interface IBizDataBillEntryImportExtPlugin {
}
