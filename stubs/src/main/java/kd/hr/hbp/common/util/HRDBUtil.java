// Stand-in for the maker's HR SQL helper: batch DML on the stand-in's H2 database.
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.SqlDatabase;

public class HRDBUtil {

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        SqlDatabase.executeBatch(sql, paramsList);
    }
}
