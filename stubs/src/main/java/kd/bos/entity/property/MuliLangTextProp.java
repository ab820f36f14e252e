// Stand-in for the host platform's mulilangtext field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public MuliLangTextProp(String name) {
        super(name, String.class);
    }
}
