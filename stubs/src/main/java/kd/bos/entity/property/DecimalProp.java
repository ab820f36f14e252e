// Stand-in for the host platform's decimal field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}
