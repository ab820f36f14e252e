// Stand-in for the host platform's organisation service implementation: the root org from the store's bos_org rows.
package kd.bos.org.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class OrgService implements IOrgService {

    /**
     * The stand-in keeps one organisation tree for every view: its root is the bos_org row without a
     * parent (the lowest id if several), or the session's org when the store holds no org rows.
     */
    @Override
    public Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        long rootId = 0L;
        for (DynamicObject org : new SWCDataServiceHelper("bos_org").query("id,parent", new QFilter[0])) {
            long id = org.getLong("id");
            if (org.getLong("parent") == 0L && (rootId == 0L || id < rootId)) {
                rootId = id;
            }
        }
        if (rootId == 0L) {
            rootId = RequestContext.get().getOrgId();
        }
        Map<Long, Long> result = new HashMap<>();
        for (Long viewId : viewIds) {
            result.put(viewId, rootId);
        }
        return result;
    }
}
