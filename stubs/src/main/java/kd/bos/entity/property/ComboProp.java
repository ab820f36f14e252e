// Stand-in for the host platform's combo field property: value/name items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, String.class);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The display name of the item with this value. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
