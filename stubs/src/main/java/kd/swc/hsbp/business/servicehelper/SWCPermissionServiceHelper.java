// Stand-in for the maker's permission service, answered from the store: a user with perm_userorg rows (user, org) sees only those organisations, any other user is unrestricted.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class SWCPermissionServiceHelper {

    /** Organisations a user may see: user, org. */
    public static final String USER_ORG = "perm_userorg";

    /** Business-data dimensions a user may use: user, dim. */
    public static final String USER_DIM = "perm_userdim";

    /** Employee groups a user may use in an app: user, app, empgroup. */
    public static final String USER_EMPGROUP = "perm_userempgroup";

    public static boolean isSuperUser() {
        return userOrgs(currentUser()) == null;
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        Set<Long> orgs = userOrgs(currentUser());
        return new HasPermOrgResult(orgs == null ? new ArrayList<>() : new ArrayList<>(orgs), orgs == null);
    }

    public static HasPermOrgResult getPermOrgs(String viewOrType, String appId, String entityNumber, String permItemId) {
        return getPermOrgs(appId, entityNumber);
    }

    /** null when every organisation is allowed. */
    public static Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entityNumber, String permItemId,
        String propKey) {
        return userOrgs(userId);
    }

    /** null when the dimensions are not checked for the current user. */
    public static Set<Long> getBizDataDimSetByPermItem(String appId, String entityNumber, String permItemId) {
        return ids(USER_DIM, "dim", currentUser(), null);
    }

    /** A rule on the organisation of the base data, or null when the user is unrestricted. */
    public static QFilter getDataRuleForBdProp(Long userId, String appId, String entityNumber, String propKey,
        String permItemId) {
        Set<Long> orgs = userOrgs(userId);
        return orgs == null ? null : new QFilter("adminorg", "in", orgs);
    }

    /** An empty list when unrestricted; the caller adds its own filters to it. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        List<QFilter> filters = new ArrayList<>();
        Set<Long> orgs = userOrgs(currentUser());
        if (orgs != null) {
            filters.add(new QFilter("adminorg", "in", orgs));
        }
        return filters;
    }

    public static AuthorizedOrgResult getAuthorizedAdminOrgs(String appId, String entityNumber, String permItemId,
        String propKey) {
        Set<Long> orgs = userOrgs(currentUser());
        return new AuthorizedOrgResult(orgs == null, orgs == null ? Collections.emptyList() : new ArrayList<>(orgs));
    }

    /** Base data that the organisation created, or that no organisation owns. */
    public static QFilter getBaseDataFilter(String baseEntity, Long orgId) {
        return getBaseDataFilter(baseEntity, Collections.singletonList(orgId), true);
    }

    public static QFilter getBaseDataFilter(String baseEntity, List<Long> orgIds, boolean flag) {
        return QFilter.isNull("createorg").or(new QFilter("createorg", "in", orgIds));
    }

    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        Set<Long> groups = ids(USER_EMPGROUP, "empgroup", currentUser(), new QFilter("app", "=", appNumber));
        return groups == null ? new ArrayList<>() : new ArrayList<>(groups);
    }

    private static long currentUser() {
        return RequestContext.get().getCurrUserId();
    }

    private static Set<Long> userOrgs(Long userId) {
        return ids(USER_ORG, "org", userId, null);
    }

    /** The values of the user's rows, or null when the user has none. */
    private static Set<Long> ids(String entity, String field, Long userId, QFilter extra) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("user", "=", userId));
        if (extra != null) {
            filters.add(extra);
        }
        DynamicObject[] rows = new SWCDataServiceHelper(entity).queryOriginalArray(field, filters.toArray(new QFilter[0]));
        if (rows.length == 0) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>(rows.length);
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return new HashSet<>(ids);
    }
}
