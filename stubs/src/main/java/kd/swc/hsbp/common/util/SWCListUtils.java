// Stand-in for the maker's list helpers.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public class SWCListUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
