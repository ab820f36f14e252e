// Stand-in for the maker's SQL helpers: the given SQL runs unchanged on the stand-in's H2 database.
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlDatabase;

public class SWCDbUtil {

    public static void execute(DBRoute route, String sql, Object... params) {
        SqlDatabase.execute(sql, params);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        SqlDatabase.executeBatch(sql, paramsList);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return SqlDatabase.query(sql, params, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
