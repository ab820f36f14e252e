// Stand-in for the SDK extension point that matches salary files to business data; the default does nothing.
package kd.sdk.swc.hpdi.formplugin.extpoint.bizdata;

import kd.sdk.swc.hpdi.common.events.bizdata.BizDataMatchSalaryFileArgs;

public interface IBizDataMatchSalaryFileExtPlugin {

    default void matchAndSetSalaryFile(BizDataMatchSalaryFileArgs event) {
    }
}
