package kd.swc.hpdi;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.schedule.executor.Scheduler;

/**
 * Base of the job tests: every test starts on a clean stand-in host (empty store, fresh SQL tables,
 * no scheduled jobs), and puts its input rows in the store with {@link #row}.
 */
public abstract class HostTestCase {

    @Before
    public void cleanHost() {
        DataStore.reset();
        SqlDatabase.reset();
        Scheduler.reset();
    }

    /**
     * A record of the entity with the given field/value pairs, saved in the store (a new id when none is given).
     */
    protected static DynamicObject row(String entity, Object... fieldValues) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        DataStore.save(entity, new DynamicObject[] {record});
        return record;
    }

    /** The stored record of the entity with this id. */
    protected static DynamicObject stored(String entity, Object pk) {
        return DataStore.load(entity, pk);
    }
}
