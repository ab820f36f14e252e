// Stand-in for the host platform's org-scoped basedata query: an org may use the basedata it created and the basedata no org created.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        QFilter usable = QFilter.isNull("createorg").or(new QFilter("createorg", "=", orgId));
        return DataStore.queryFlat(entity, selectFields, new QFilter[]{filter, usable}, null, 0);
    }
}
