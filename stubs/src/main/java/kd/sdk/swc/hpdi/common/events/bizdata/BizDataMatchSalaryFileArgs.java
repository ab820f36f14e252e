// Stand-in for the SDK arguments passed to the salary-file matching extension.
package kd.sdk.swc.hpdi.common.events.bizdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BizDataMatchSalaryFileArgs {

    private List<DynamicObject> bizDataList;
    private Map<Long, String> errorMap = new HashMap<>(16);

    public void setBizDataList(List<DynamicObject> bizDataList) {
        this.bizDataList = bizDataList;
    }

    public Map<Long, String> getErrorMap() {
        return errorMap;
    }
}
