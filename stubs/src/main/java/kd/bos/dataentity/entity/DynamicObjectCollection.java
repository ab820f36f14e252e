// Stand-in for the host platform's live row list (entries, query results) of one row type.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;

    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::adopt);
        return super.addAll(rows);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        forEach(this::adopt);
    }

    private void adopt(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
    }
}
