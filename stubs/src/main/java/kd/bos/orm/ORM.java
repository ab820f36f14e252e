// Stand-in for the host platform's ORM: ids and flat queries over the in-memory store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return DB.genLongId(entity);
    }

    public long[] genLongIds(String entity, int count) {
        return DB.genLongIds(entity, count);
    }

    /** Flat rows (keys as selected) of the matching records, one per entry row when entry fields are selected. */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.queryFlat(entity, selectFields, filters, null, 0)) {
            rows.add(row.getValues());
        }
        return new ListDataSet(rows);
    }
}
