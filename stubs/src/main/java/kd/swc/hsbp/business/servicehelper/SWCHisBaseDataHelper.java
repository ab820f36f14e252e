// Stand-in for the maker's metadata helpers: field lists of an entity and copying of multi-reference fields.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class SWCHisBaseDataHelper {

    /** "id", the head fields, then each entry's fields as "entry.field", comma-joined. */
    public static String getSelectProperties(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = getFields(type);
        fields.add(0, "id");
        for (Map.Entry<String, EntityType> entry : type.getAllEntities().entrySet()) {
            if (entry.getValue() != type) {
                fields.add(entry.getKey() + ".id");
                for (String field : entry.getValue().getFields().keySet()) {
                    fields.add(entry.getKey() + "." + field);
                }
            }
        }
        return String.join(",", fields);
    }

    public static List<String> getFields(MainEntityType type) {
        return new ArrayList<>(type.getFields().keySet());
    }

    public static List<String> getEntityFields(MainEntityType type, String entryKey) {
        EntityType entryType = type.getAllEntities().get(entryKey);
        return entryType == null ? new ArrayList<>() : new ArrayList<>(entryType.getFields().keySet());
    }

    /** Replaces the target's rows of the multi-reference field with rows holding the source rows' references. */
    public static void copyMulBaseDataField(DynamicObject from, DynamicObject to, String fieldKey) {
        DynamicObjectCollection target = to.getDynamicObjectCollection(fieldKey);
        target.clear();
        for (DynamicObject source : from.getDynamicObjectCollection(fieldKey)) {
            DynamicObject row = new DynamicObject(target.getDynamicObjectType());
            row.set("fbasedataid", source.get("fbasedataid"));
            row.set("fbasedataid_id", source.get("fbasedataid_id"));
            target.add(row);
        }
    }
}
