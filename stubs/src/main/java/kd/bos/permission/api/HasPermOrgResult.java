// Stand-in for the host platform's permitted-organisations result.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

    private final List<Long> hasPermOrgs;

    private final boolean allOrgPerm;

    public HasPermOrgResult(List<Long> hasPermOrgs, boolean allOrgPerm) {
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
        this.allOrgPerm = allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }
}
