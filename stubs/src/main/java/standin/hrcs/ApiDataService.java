// Stand-in for the HR common-service person-data API: rows of the registered API's entity (hrcs_apiregister.entity) that match the filter.
package standin.hrcs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.hrpi.Rows;

public class ApiDataService {

    public List<Map<String, Object>> query(Long apiId, QFilter filter, String fields) {
        DynamicObject api = new SWCDataServiceHelper(MsgService.API).queryOne(apiId);
        if (api == null || api.getString("entity") == null) {
            return new ArrayList<>();
        }
        return Rows.toMaps(new SWCDataServiceHelper(api.getString("entity")).query(new QFilter[] {filter}));
    }
}
