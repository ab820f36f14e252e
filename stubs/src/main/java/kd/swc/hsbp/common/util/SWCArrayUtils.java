// Stand-in for the maker's array helpers.
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
