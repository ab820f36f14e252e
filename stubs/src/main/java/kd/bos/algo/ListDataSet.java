// Stand-in part: a DataSet over rows already read, each row a map of name to value (names match without case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public class ListDataSet implements DataSet {

    private final List<Map<String, Object>> rows;

    private int next;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MapRow(rows.get(next++));
    }

    @Override
    public void close() {
        next = rows.size();
    }

    private static class MapRow implements Row {

        private final Map<String, Object> values = new HashMap<>();

        MapRow(Map<String, Object> row) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                values.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
        }

        private Object get(String name) {
            return values.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public String getString(String name) {
            Object v = get(name);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Long getLong(String name) {
            Object v = get(name);
            if (v == null) {
                return null;
            }
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? 1L : 0L;
            }
            String s = v.toString().trim();
            return s.isEmpty() ? null : Long.valueOf(s);
        }

        @Override
        public Date getDate(String name) {
            Object v = get(name);
            return v == null ? null : new Date(((Date) v).getTime());
        }

        @Override
        public BigDecimal getBigDecimal(String name) {
            Object v = get(name);
            if (v == null || v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            return new BigDecimal(v.toString().trim());
        }
    }
}
