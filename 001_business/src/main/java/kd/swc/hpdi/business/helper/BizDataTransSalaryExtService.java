/*
 * Implements the change-data salary extension plugin interface and declares no members.
 */
package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataTransSalaryExtPlugin;

public class BizDataTransSalaryExtService implements IBizDataTransSalaryExtPlugin {
}
