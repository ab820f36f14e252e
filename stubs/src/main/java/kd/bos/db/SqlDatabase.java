// Stand-in part: the in-memory H2 database behind DB and the maker's SQL helpers; its tables come from plain DDL files.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Every route ("hpdi", "swc", "sys", "sys.meta") reaches the same database. The tables are created from
 * hpdi-tables.sql (the project's t_hpdi_* tables, 001_business resources) and standin-tables.sql (other
 * products' tables, stubs resources). Tests and examples put rows in with {@link #execute} and start over
 * with {@link #reset}.
 */
public class SqlDatabase {

    private static final String[] DDL_FILES = {"hpdi-tables.sql", "standin-tables.sql"};

    private static Connection connection;

    private SqlDatabase() {
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1", "sa", "");
            createTables();
        }
        return connection;
    }

    private static void createTables() throws SQLException {
        for (String file : DDL_FILES) {
            try (InputStream in = SqlDatabase.class.getClassLoader().getResourceAsStream(file)) {
                if (in == null) {
                    continue;
                }
                String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
                for (String ddl : text.split(";")) {
                    if (!ddl.trim().isEmpty()) {
                        try (Statement st = connection.createStatement()) {
                            st.execute(ddl);
                        }
                    }
                }
            } catch (IOException e) {
                throw new SQLException("Cannot read " + file, e);
            }
        }
    }

    /** Drops every table and row and creates the tables again. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createTables();
        } catch (SQLException e) {
            throw fail(e, "DROP ALL OBJECTS");
        }
    }

    public static synchronized <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(labelled(rs));
        } catch (Exception e) {
            throw fail(e, sql);
        }
    }

    /** Runs a query and reads every row into a map of lower-case column label to value. */
    public static List<Map<String, Object>> queryRows(String sql, Object[] params) {
        return query(sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static synchronized int[] executeBatch(String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Boolean) {
                // Flags are stored as '1'/'0' text, as the host's tables keep them.
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    /** Column names of aliased columns are their aliases, as the host's database driver gives them. */
    private static ResultSet labelled(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        ResultSetMetaData aliased = (ResultSetMetaData) Proxy.newProxyInstance(SqlDatabase.class.getClassLoader(),
            new Class<?>[] {ResultSetMetaData.class}, (p, m, args) -> "getColumnName".equals(m.getName())
                ? meta.getColumnLabel((Integer) args[0]) : call(m, meta, args));
        return (ResultSet) Proxy.newProxyInstance(SqlDatabase.class.getClassLoader(),
            new Class<?>[] {ResultSet.class}, (p, m, args) -> "getMetaData".equals(m.getName())
                ? aliased : call(m, rs, args));
    }

    private static Object call(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static RuntimeException fail(Exception e, String sql) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new KDException(e, new ErrorCode("sQL", e.getMessage() + " [" + sql + "]"));
    }
}
