// Stand-in for the host platform's reference (basedata) field property: the referenced entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getDisplayProp() {
        return "name";
    }
}
