// Stand-in for the maker's entity-bound data helper: reads, saves and deletes records of one entity in the in-memory store.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    // ---- entity reads: whole records, references and entries included ----

    public DynamicObject[] query(QFilter[] filters) {
        return DataStore.query(entityName, filters, null, 0, 0);
    }

    /**
     * The fields argument is ignored here, as in the other entity reads, so whole records come
     * back, while the maker's helper loads only the selected fields.
     */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return DataStore.query(entityName, filters, null, 0, 0);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, filters, orderBy, 0, 0);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        return DataStore.query(entityName, filters, orderBy, 0, top);
    }

    public DynamicObject queryOne(Object pk) {
        return DataStore.load(entityName, pk);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return first(DataStore.query(entityName, filters, null, 0, 1));
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return DataStore.load(entityName, pk);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return first(DataStore.query(entityName, filters, null, 0, 1));
    }

    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        return first(DataStore.query(entityName, filters, orderBy, 0, 1));
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return DataStore.query(entityName, new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))}, null, 0, 0);
    }

    public DynamicObject generateDynamicObject(Object pk, String fields) {
        return DataStore.load(entityName, pk);
    }

    // ---- flat reads: keys as selected, one row per entry row when entry fields are selected ----

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return DataStore.queryFlat(entityName, fields, filters, null, 0).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return DataStore.queryFlat(entityName, fields, filters, null, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return DataStore.queryFlat(entityName, fields, filters, orderBy, 0);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        DynamicObjectCollection rows = DataStore.queryFlat(entityName, fields,
                new QFilter[]{new QFilter("id", "=", pk)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count(QFilter[] filters) {
        return DataStore.count(entityName, null, filters);
    }

    public int count(String entityName, QFilter[] filters) {
        return DataStore.count(entityName, null, filters);
    }

    /**
     * The distinct option is ignored in this stub, while the maker's helper uses it to count
     * distinct values of the field.
     */
    public int count(String entityName, String field, QFilter[] filters, WithDistinctable distinct) {
        return DataStore.count(entityName, field, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return DataStore.count(entityName, null, filters) > 0;
    }

    public boolean isExists(Object pk) {
        return DataStore.find(entityName, pk) != null;
    }

    // ---- new records ----

    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(entityName);
    }

    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        EntityType entryType = EntityMetadataCache.getDataEntityType(entityName).getAllEntities().get(entryKey);
        return new DynamicObject(entryType != null ? entryType : new EntityType(entryKey));
    }

    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject parent, String entryKey) {
        return new DynamicObject(entryType(parent, entryKey));
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryKey) {
        return new DynamicObjectCollection(entryType(parent, entryKey), parent);
    }

    private static DynamicObjectType entryType(DynamicObject parent, String entryKey) {
        DynamicObjectType type = parent.getDynamicObjectCollection(entryKey).getDynamicObjectType();
        return type != null ? type : new EntityType(entryKey);
    }

    // ---- writes ----

    public Object[] save(DynamicObject[] objs) {
        return DataStore.save(entityName, objs);
    }

    public Object[] save(DynamicObjectCollection objs) {
        return DataStore.save(entityName, objs.toArray(new DynamicObject[0]));
    }

    /** Saves the record (a new one gets its id) and returns it. */
    public Object saveOne(DynamicObject obj) {
        DataStore.save(entityName, new DynamicObject[]{obj});
        return obj;
    }

    public void update(DynamicObject[] objs) {
        DataStore.save(entityName, objs);
    }

    public void updateOne(DynamicObject obj) {
        DataStore.save(entityName, new DynamicObject[]{obj});
    }

    public void delete(Object[] pks) {
        DataStore.delete(entityName, pks);
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.delete(entityName, filters);
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }
}
