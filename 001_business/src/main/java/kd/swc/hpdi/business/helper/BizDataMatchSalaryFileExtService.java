/*
 * Extension service for matching salary files; it implements the plugin interface and adds no
 * members.
 */
package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataMatchSalaryFileExtPlugin;

public class BizDataMatchSalaryFileExtService implements IBizDataMatchSalaryFileExtPlugin {
}
