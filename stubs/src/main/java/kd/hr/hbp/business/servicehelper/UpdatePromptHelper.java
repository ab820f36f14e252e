// Stand-in for the maker's upgrade step that refreshes prompt records: marks the given prompts updated in the store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class UpdatePromptHelper {

    public static final String ENTITY = "hbp_prompt";

    public static UpgradeResult updatePrompt(List<Long> promptIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject[] prompts = helper.query(new QFilter[] {new QFilter("id", "in", promptIds)});
        for (DynamicObject prompt : prompts) {
            prompt.set("isupdated", Boolean.TRUE);
        }
        helper.update(prompts);
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
