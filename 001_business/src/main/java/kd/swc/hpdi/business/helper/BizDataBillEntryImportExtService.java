/*
 * Extension service that implements the entry-import plugin interface and adds no members.
 */
package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataBillEntryImportExtPlugin;

public class BizDataBillEntryImportExtService implements IBizDataBillEntryImportExtPlugin {
}
