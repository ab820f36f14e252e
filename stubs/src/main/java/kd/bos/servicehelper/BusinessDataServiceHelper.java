// Stand-in for the host platform's record service: new typed records and paged loads from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Page pageIndex (from 0) of pageSize rows, ordered. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        return DataStore.query(entity, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    public static void removeCache(MainEntityType type) {
    }
}
