// Stand-in for the host platform's org-scoped basedata query; the stand-in shares all basedata with every org.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return DataStore.queryFlat(entity, selectFields, new QFilter[]{filter}, null, 0);
    }
}
