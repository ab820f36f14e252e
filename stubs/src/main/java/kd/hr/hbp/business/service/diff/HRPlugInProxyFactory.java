// Stand-in for the maker's extension-point factory: extensions are the enabled rows of hbp_extension (extpoint, classname) in the store.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HRPlugInProxyFactory {

    public static final String ENTITY = "hbp_extension";

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> iface, String extPointKey, Object extra) {
        DynamicObject[] rows = new SWCDataServiceHelper(ENTITY).queryOriginalArray("classname",
            new QFilter[] {new QFilter("extpoint", "=", extPointKey), new QFilter("enable", "=", "1")});
        List<T> extensions = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            try {
                extensions.add(iface.cast(Class.forName(row.getString("classname")).newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension " + row.getString("classname") + " of " + extPointKey, e);
            }
        }
        return new HRPluginProxy<>(defaultImpl, extensions);
    }
}
