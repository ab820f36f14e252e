// Stand-in for the HR common-service strategy service: the HR business unit that manages an organisation for a business type (hrcs_manageempstrategy: adminorg, businesstype, hrbu).
package standin.hrcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class StrategyService {

    public static final String STRATEGY = "hrcs_manageempstrategy";

    public Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long personId, Long businessField, Long perGroupId) {
        Map<String, Object> result = new HashMap<>(2);
        Long hrBu = hrBu(orgId, businessField);
        if (hrBu != null) {
            // the HR business unit as its org record (bos_org), as the callers read it
            result.put("hrbu", new SWCDataServiceHelper("bos_org").queryOne(hrBu));
        }
        return result;
    }

    public List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId) {
        List<Map<String, Long>> result = new ArrayList<>();
        orgId2BusinessType.forEach((orgId, types) -> {
            for (Long type : types) {
                Long hrBu = hrBu(orgId, type);
                if (hrBu != null) {
                    Map<String, Long> item = new HashMap<>(2);
                    item.put("adminOrgId", orgId);
                    item.put("hrBuId", hrBu);
                    result.add(item);
                    break;
                }
            }
        });
        return result;
    }

    private static Long hrBu(Long orgId, Long businessType) {
        DynamicObject[] rows = new SWCDataServiceHelper(STRATEGY).queryOriginalArray("hrbu", new QFilter[] {
            new QFilter("adminorg", "=", orgId), new QFilter("businesstype", "=", businessType)});
        return rows.length == 0 ? null : rows[0].getLong("hrbu");
    }
}
