// Stand-in for the person-change app's service: the detail rows of a change record (hpfs_chgrecorddetail: record, entity, fields).
package standin.hpfs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.hrpi.Rows;

public class PersonChgService {

    public Map<String, Object> getChgInfoDetailByRecordId(Long recordId) {
        List<Map<String, Object>> rows = Rows.toMaps(new SWCDataServiceHelper("hpfs_chgrecorddetail")
            .query(new QFilter[] {new QFilter("record", "=", recordId)}));
        Map<String, Object> data = new HashMap<>(2);
        data.put("data", rows);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
