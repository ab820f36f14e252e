// Stand-in for the host platform's entity type of one level (head or entry): its fields by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }

    /** The field properties of this level: entries and the primary key "id" left out. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof EntryProp) && !"id".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
