// Stand-in for the host platform's list column description, the source of packageData events.
package kd.bos.entity.list.column;

import kd.bos.list.IListColumn;

public class ColumnDesc implements IListColumn {

    private final String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public String getListFieldKey() {
        return fieldKey;
    }
}
