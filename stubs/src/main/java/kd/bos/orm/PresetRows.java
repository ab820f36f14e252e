// Stand-in for the host platform's preset data: the rows the project ships in hpdi-preset-rows.txt, put in the store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

import standin.MetadataLines;

/**
 * Each line of a classpath resource "hpdi-preset-rows.txt" is one row: {@code entity field=value ...};
 * values are text (no spaces), "id" a number. The store saves them at start and after every reset.
 */
final class PresetRows {

    private static final String RESOURCE = "hpdi-preset-rows.txt";

    private static List<String[]> lines;

    private PresetRows() {
    }

    static void saveAll() {
        for (String[] line : lines()) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(line[0]));
            for (int i = 1; i < line.length; i++) {
                int eq = line[i].indexOf('=');
                String field = line[i].substring(0, eq);
                String value = line[i].substring(eq + 1);
                row.set(field, "id".equals(field) ? (Object) Long.valueOf(value) : value);
            }
            DataStore.save(line[0], new DynamicObject[] {row});
        }
    }

    private static synchronized List<String[]> lines() {
        if (lines != null) {
            return lines;
        }
        List<String[]> read = new ArrayList<>();
        for (String line : MetadataLines.read(RESOURCE)) {
            read.add(line.split("\\s+"));
        }
        lines = read;
        return lines;
    }
}
