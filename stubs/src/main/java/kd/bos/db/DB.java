// Stand-in for the host platform's database access: id generation and SQL queries on the in-memory H2 database.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;

public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000000L);

    public static long genLongId(String name) {
        return NEXT_ID.incrementAndGet();
    }

    public static long[] genLongIds(String name, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(name);
        }
        return ids;
    }

    public static String[] genStringIds(String name, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(genLongId(name));
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * Route and algoKey are ignored here; the host platform runs the SQL on the database the route
     * names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new ListDataSet(SqlDatabase.queryRows(sql, params));
    }
}
