// Stand-in for the maker's reflection helper: reads a declared field by name, searching superclasses.
package kd.swc.hsbp.common.util;

import java.lang.reflect.Field;

public class ReflectUtils {

    public static Object getFieldValue(String fieldName, Object bean) {
        for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(bean);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
