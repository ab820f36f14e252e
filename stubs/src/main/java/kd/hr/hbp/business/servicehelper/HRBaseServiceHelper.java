// Stand-in for the maker's entity-bound HR data helper, on the same in-memory store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HRBaseServiceHelper {

    private final SWCDataServiceHelper helper;

    public HRBaseServiceHelper(String entityName) {
        this.helper = new SWCDataServiceHelper(entityName);
    }

    public DynamicObject loadSingle(Object pk) {
        return helper.queryOne(pk);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return helper.query(fields, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return helper.generateEmptyDynamicObject();
    }
}
