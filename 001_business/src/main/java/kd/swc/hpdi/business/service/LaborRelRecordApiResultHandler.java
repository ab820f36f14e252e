/*
 * Covers the two labor relation record entities and hands every call to JobLevelApiResultHandler,
 * so these records are narrowed by the same boid grouping, change-mode and latest-current-version
 * rules.
 */
package kd.swc.hpdi.business.service;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

public class LaborRelRecordApiResultHandler implements IApiResultHandler {

    @Override
    public Set<String> getEntityNameSet() {
        Set<String> entityName = new HashSet<>(16);
        entityName.add("hrpi_laborrelrecord");
        entityName.add("hsas_laborrelrecord");
        return entityName;
    }

    @Override
    public List<DynamicObject> execute(List<DynamicObject> apiDataList, List<Map<String, Object>> chgRecodDetail,
        CoreHRMessageContentEntity msgEntity) {
        // A new instance per call is enough, as that handler keeps no instance state.
        return new JobLevelApiResultHandler().execute(apiDataList, chgRecodDetail, msgEntity);
    }

}
