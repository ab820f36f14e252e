// Stand-in for the SDK arguments passed to the push-to-payroll extension.
package kd.sdk.swc.hpdi.common.events.bizdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BizDataTransSalaryArgs {

    private List<DynamicObject> bizDataList;
    private List<DynamicObject> returnBizDataList;
    private Map<Long, String> errorMap = new HashMap<>(16);

    public void setBizDataList(List<DynamicObject> bizDataList) {
        this.bizDataList = bizDataList;
    }

    public List<DynamicObject> getReturnBizDataList() {
        return returnBizDataList;
    }

    public void setReturnBizDataList(List<DynamicObject> returnBizDataList) {
        this.returnBizDataList = returnBizDataList;
    }

    public Map<Long, String> getErrorMap() {
        return errorMap;
    }
}
