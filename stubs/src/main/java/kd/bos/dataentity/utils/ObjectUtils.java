// Stand-in for the host platform's object helpers.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
