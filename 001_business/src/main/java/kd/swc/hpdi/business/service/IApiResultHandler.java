package kd.swc.hpdi.business.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

/**
 * Post-processes the rows an API returned for the entities it handles.
 */
public interface IApiResultHandler {

    /**
     * Lower-case numbers of the entities handled.
     */
    Set<String> getEntityNameSet();

    List<DynamicObject> execute(List<DynamicObject> apiDataList, List<Map<String, Object>> chgRecodDetail,
        CoreHRMessageContentEntity msgEntity);
}
