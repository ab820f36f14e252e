/*
 * Resolves a type name to a data conversion service by looking up an implementation class name in
 * a static table and calling that class's getInstance method through reflection. The lookup is
 * case-insensitive because every key is stored lowercase and the argument is lowercased with
 * Locale.ROOT. An empty, unmapped or unloadable type yields null, so callers must handle a missing
 * service.
 */
package kd.swc.hpdi.business.factory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.service.IDataConvertService;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class DataTransformServiceFactory {
    private static final Log LOGGER = LogFactory.getLog(DataTransformServiceFactory.class);

    /**
     * 类型对应实现方法 字符串全部小写
     */
    private static final Map<String, String> TYPESERVICEMAP = new HashMap<>(16);

    static {
        // Simple and fully qualified names map to the same class, so "Long" and "java.lang.Long"
        // both resolve to the long converter.
        TYPESERVICEMAP.put(Long.class.getName().toLowerCase(Locale.ROOT), "kd.swc.hpdi.business.service.LongDataConvertService");
        TYPESERVICEMAP.put("long", "kd.swc.hpdi.business.service.LongDataConvertService");
        TYPESERVICEMAP.put("date", "kd.swc.hpdi.business.service.DateDataConvertService");
        TYPESERVICEMAP.put("java.util.date", "kd.swc.hpdi.business.service.DateDataConvertService");
        TYPESERVICEMAP.put("dynamicobject", "kd.swc.hpdi.business.service.DynamicObjectDataConvertService");
        TYPESERVICEMAP.put("kd.bos.dataentity.entity.dynamicobject", "kd.swc.hpdi.business.service.DynamicObjectDataConvertService");
        TYPESERVICEMAP.put("boolean", "kd.swc.hpdi.business.service.BooleanDataConvertService");
        TYPESERVICEMAP.put("java.lang.boolean", "kd.swc.hpdi.business.service.BooleanDataConvertService");
    }

    public static IDataConvertService getService(String type) {
        if (SWCStringUtils.isEmpty(type)) {
            return null;
        }
        String clazzName = TYPESERVICEMAP.get(type.toLowerCase(Locale.ROOT));
        if (SWCStringUtils.isEmpty(clazzName)) {
            return null;
        }
        try {
            // 获取实现数据转换的类
            Method method = Class.forName(clazzName).getDeclaredMethod("getInstance");
            // getDeclaredMethod finds only a method declared on that exact class, and invoking it
            // with a null target requires getInstance to be static and take no parameters.
            return (IDataConvertService) method.invoke(null);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | ClassNotFoundException ex) {
            // Reflection failures are logged at info level, and execution falls through to return
            // null.
            LOGGER.info("DataTransformServiceFactory get service error.", ex);
        }
        return null;
    }
}
