package kd.swc.hpdi.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class DynamicObjectDataConvertService implements IDataConvertService<DynamicObject> {

    private DynamicObjectDataConvertService() {}

    private static class Load {
        private static DynamicObjectDataConvertService instance = new DynamicObjectDataConvertService();
    }

    public static final DynamicObjectDataConvertService getInstance() {
        return Load.instance;
    }

    /**
     * data[0] is the base-data entity number, data[1] the id text. Gives an empty object of that
     * entity carrying only the id (its digits), or null when either is missing.
     */
    @Override
    public DynamicObject convert(String... data) {
        if (data == null || data.length < 2 || SWCStringUtils.isEmpty(data[0]) || SWCStringUtils.isEmpty(data[1])) {
            return null;
        }
        String id = data[1].replaceAll("[^0-9]", "");
        if (SWCStringUtils.isEmpty(id)) {
            return null;
        }
        DynamicObject dynamicObject = new SWCDataServiceHelper(data[0]).generateEmptyDynamicObject();
        dynamicObject.set("id", Long.valueOf(id));
        return dynamicObject;
    }
}
