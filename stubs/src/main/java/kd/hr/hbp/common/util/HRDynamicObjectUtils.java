// Stand-in for the maker's record copy helper.
package kd.hr.hbp.common.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.DataStore;

public class HRDynamicObjectUtils {

    /**
     * Copies every field of the source except the primary key (the target's type takes on fields it
     * lacks, as every type does). Entry rows are copied into the target's entry rows.
     */
    public static void copy(DynamicObject from, DynamicObject to) {
        if (from == null || to == null) {
            return;
        }
        Set<String> names = new LinkedHashSet<>();
        for (IDataEntityProperty property : from.getDataEntityType().getProperties()) {
            names.add(property.getName());
        }
        names.addAll(from.getValues().keySet());
        for (String name : names) {
            if ("id".equals(name)) {
                continue;
            }
            Object value = from.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(name);
                target.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = new DynamicObject(target.getDynamicObjectType());
                    for (Map.Entry<String, Object> field : DataStore.copy(row).getValues().entrySet()) {
                        if (!"id".equals(field.getKey())) {
                            copy.set(field.getKey(), field.getValue());
                        }
                    }
                    target.add(copy);
                }
            } else if (value instanceof DynamicObject) {
                to.set(name, DataStore.copy((DynamicObject) value));
            } else {
                to.set(name, value);
            }
        }
    }
}
