// Stand-in for the maker's history-versioned base-data constants.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class SWCHisBaseConstants {

    private static final Collection<String> VALID_STATUS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("1")));

    public static Collection<String> getValidStatus() {
        return VALID_STATUS;
    }
}
