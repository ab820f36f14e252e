// Stand-in for the host platform's multi-reference field property: rows that carry "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, MulBasedataDynamicObjectCollection.class);
        this.baseEntityId = baseEntityId;
    }
}
