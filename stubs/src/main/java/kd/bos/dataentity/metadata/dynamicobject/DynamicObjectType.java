// Stand-in for the host platform's record type: the entity key and its declared properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
        this(null);
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    public void addProperty(IDataEntityProperty property) {
        synchronized (properties) {
            if (!properties.containsKey(property.getName())) {
                properties.add(property);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
