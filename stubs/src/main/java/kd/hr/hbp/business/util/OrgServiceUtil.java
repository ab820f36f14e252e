// Stand-in for the maker's organisation service: the root HR organisation is the organisation without a parent in the store.
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class OrgServiceUtil {

    public static final String ENTITY = "bos_org";

    public static Long getHRRootOrgId() {
        DynamicObject root = new SWCDataServiceHelper(ENTITY).queryOne("id",
            new QFilter[] {QFilter.isNull("parent")}, "id");
        return root == null ? 0L : root.getLong("id");
    }
}
