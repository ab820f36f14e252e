// Stand-in for the host platform's property list of an entity type, looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Copy-on-write: types learn fields while records of them are read on other threads. */
public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
