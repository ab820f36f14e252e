// Stand-in for the host platform's text field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public TextProp(String name) {
        super(name, String.class);
    }
}
