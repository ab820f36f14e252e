// Stand-in for the host platform's list page loader: the rows of the listed entity that pass the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityId;

    private List<QFilter> qFilters = new ArrayList<>();

    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (DynamicObject row : DataStore.query(entityId, qFilters.toArray(new QFilter[0]), orderBy, start, limit)) {
            page.add(row);
        }
        return page;
    }
}
