// Stand-in for the host platform's print-module string helpers.
package kd.bos.print.core.ctrl.common.util;

public class StringUtil {

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
