// Stand-in for the HR master-data person sync service: person records (hrpi_*) read from the store.
package standin.hrpi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PersonSyncService {

    /**
     * Rows of the entity: by their own id or boid (second argument), by person (third) and by
     * owning depemp or employee (fourth); null or 0 leaves a condition out.
     */
    public List<Map<String, Object>> listInfo(String entityName, Object id, Object personId, Object ownerId) {
        List<QFilter> filters = new ArrayList<>(3);
        if (given(id)) {
            filters.add(new QFilter("id", "=", id).or(new QFilter("boid", "=", id)));
        }
        if (given(personId)) {
            filters.add(new QFilter("person", "=", personId));
        }
        if (given(ownerId)) {
            filters.add(new QFilter("depemp", "=", ownerId).or(new QFilter("employee", "=", ownerId)));
        }
        DynamicObject[] rows = new SWCDataServiceHelper(entityName).query(filters.toArray(new QFilter[0]));
        return Rows.toMaps(rows);
    }

    public DynamicObject[] listFieldsFilterInfo(String selectFields, QFilter filter, String entityName) {
        return new SWCDataServiceHelper(entityName).query(selectFields, new QFilter[] {filter});
    }

    private static boolean given(Object value) {
        return value != null && !"0".equals(String.valueOf(value));
    }
}
