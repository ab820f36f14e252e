// Stand-in for the host platform's argument checks: throws on violation.
package kd.bos.orm.util;

import java.util.Collection;

public class Assert {

    public static void notNull(Object value) {
        notNull(value, "The value must not be null.");
    }

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isTrue(boolean condition) {
        isTrue(condition, "The condition must be true.");
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notEmpty(Collection<?> values, String message) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
