// Stand-in for the host platform's save service: writes records to the store without operation plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static void update(DynamicObject[] rows) {
        DataStore.save(null, rows);
    }
}
