// Stand-in for the SDK arguments passed to the bill-entry extension when entries are added.
package kd.sdk.swc.hpdi.common.events.bizdatabill;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BizDataAddEntryFieldArgs {

    private List<Map<String, Object>> dataList;
    private DynamicObject bizDataBill;
    private List<Map<Object, Object>> depempMappingList;

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public void setBizDataBill(DynamicObject bizDataBill) {
        this.bizDataBill = bizDataBill;
    }

    public void setDepempMappingList(List<Map<Object, Object>> depempMappingList) {
        this.depempMappingList = depempMappingList;
    }
}
