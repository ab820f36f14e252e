// Stand-in for the host platform's "count distinct values" flag.
package kd.bos.orm.query;

public class WithDistinctable {

    private static final WithDistinctable INSTANCE = new WithDistinctable();

    public static WithDistinctable get() {
        return INSTANCE;
    }
}
