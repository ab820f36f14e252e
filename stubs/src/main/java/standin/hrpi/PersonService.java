// Stand-in for the HR master-data person service: a person's primary current employment relation.
package standin.hrpi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PersonService {

    public Map<String, Object> getPrimaryEmpposorgrel(Long personId) {
        for (DynamicObject row : new SWCDataServiceHelper("hrpi_empposorgrel").query(new QFilter[] {
            new QFilter("person", "=", personId)})) {
            Map<String, Object> map = Rows.toMap(row);
            if (Boolean.TRUE.equals(map.get("iscurrentversion")) && row.getBoolean("isprimary")) {
                return map;
            }
        }
        return new HashMap<>(0);
    }
}
