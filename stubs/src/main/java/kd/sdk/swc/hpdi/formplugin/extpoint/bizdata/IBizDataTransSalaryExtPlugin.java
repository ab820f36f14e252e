// Stand-in for the SDK extension point before business data is pushed to payroll; the default does nothing.
package kd.sdk.swc.hpdi.formplugin.extpoint.bizdata;

import kd.sdk.swc.hpdi.common.events.bizdata.BizDataTransSalaryArgs;

public interface IBizDataTransSalaryExtPlugin {

    default void beforeAddTransSalary(BizDataTransSalaryArgs event) {
    }
}
