package kd.swc.hpdi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.Scheduler;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Base of the job tests: every test starts on a clean stand-in host (empty store, fresh SQL tables,
 * no scheduled jobs), and puts its input rows in the store with {@link #row}.
 */
public abstract class HostTestCase {

    /** One day in milliseconds. */
    protected static final long DAY = 24L * 3600 * 1000;

    @Before
    public void cleanHost() {
        DataStore.reset();
        SqlDatabase.reset();
        Scheduler.reset();
    }

    private static DynamicObject with(DynamicObject record, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return record;
    }

    /** A new record of the entity with the given field/value pairs, not saved. */
    protected static DynamicObject record(String entity, Object... fieldValues) {
        return with(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), fieldValues);
    }

    /**
     * A record of the entity with the given field/value pairs, saved in the store (a new id when none is given).
     */
    protected static DynamicObject row(String entity, Object... fieldValues) {
        return save(record(entity, fieldValues));
    }

    /** A new row with these field/value pairs, added to the record's entry collection of that key. */
    protected static DynamicObject addRow(DynamicObject parent, String entry, Object... fieldValues) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
        DynamicObject row = with(new DynamicObject(rows.getDynamicObjectType()), fieldValues);
        rows.add(row);
        return row;
    }

    /** Saves the record (with its entries) under its own entity and hands it back. */
    protected static DynamicObject save(DynamicObject record) {
        DataStore.save(record.getDataEntityType().getName(), new DynamicObject[] {record});
        return record;
    }

    /** The stored record of the entity with this id. */
    protected static DynamicObject stored(String entity, Object pk) {
        return DataStore.load(entity, pk);
    }

    /** The stored records of the entity whose fields equal the given values, in the order they were saved. */
    protected static DynamicObject[] query(String entity, Object... fieldValues) {
        QFilter[] filters = new QFilter[fieldValues.length / 2];
        for (int i = 0; i < fieldValues.length; i += 2) {
            filters[i / 2] = new QFilter((String) fieldValues[i], "=", fieldValues[i + 1]);
        }
        return DataStore.query(entity, filters, null, 0, 0);
    }

    /** Runs the operation of that key on the records, as the host does for a form or a list. */
    protected static OperationResult execute(String key, String entity, OperateOption option, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(key, entity, rows, option);
    }

    /** The messages of every error of the operation, in order. */
    protected static List<String> messages(OperationResult result) {
        List<String> list = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            list.add(info.getMessage());
        }
        return list;
    }

    /** The answer of this app's micro-service of that name, called as other apps call it. */
    @SuppressWarnings("unchecked")
    protected static <T> T service(String name, String method, Object... args) {
        return (T) DispatchServiceHelper.invokeBizService("swc", "hpdi", name, method, args);
    }

    /** A mutable map of the given key/value pairs, as callers of the services and the queue hand them in. */
    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The date of a "yyyy-MM-dd" text, at midnight. */
    protected static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the statement on the stand-in's SQL database. */
    protected static void sql(String sql, Object... params) {
        SqlDatabase.execute(sql, params);
    }

    /** The rows of the query, by lower-case column name. */
    protected static List<Map<String, Object>> rows(String sql, Object... params) {
        return SqlDatabase.queryRows(sql, params);
    }
}
