// Stand-in for the host platform's bulk row builder for batchCreateNewEntryRow: fields by column, values by row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    private int count;

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            columns.put(field, new ArrayList<>());
        }
    }

    public void addField(String field, Object... values) {
        List<Object> column = new ArrayList<>(Arrays.asList(values));
        columns.put(field, column);
        count = Math.max(count, column.size());
    }

    public void addRow(Object... values) {
        int i = 0;
        for (List<Object> column : columns.values()) {
            set(column, i < values.length ? values[i] : null, count);
            i++;
        }
        count++;
    }

    public void set(String field, Object value, int row) {
        set(columns.computeIfAbsent(field, k -> new ArrayList<>()), value, row);
        count = Math.max(count, row + 1);
    }

    private static void set(List<Object> column, Object value, int row) {
        while (column.size() <= row) {
            column.add(null);
        }
        column.set(row, value);
    }

    public int getCount() {
        return count;
    }

    public List<String> getFields() {
        return new ArrayList<>(columns.keySet());
    }

    public Object getValue(String field, int row) {
        List<Object> column = columns.get(field);
        return column == null || row >= column.size() ? null : column.get(row);
    }
}
