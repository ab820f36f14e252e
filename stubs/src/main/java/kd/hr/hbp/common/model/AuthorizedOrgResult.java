// Stand-in for the maker's authorized-organisation result: all organisations, or the listed ones.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

public class AuthorizedOrgResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllOrgPerm;

    private final List<Long> hasPermOrgs;

    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }
}
