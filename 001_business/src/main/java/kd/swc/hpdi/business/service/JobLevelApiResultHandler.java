/*
 * Narrows a list of API records, grouped by "boid", down to the one group that matches the change
 * being processed. If every record shares one boid, the list comes back unchanged. Otherwise the
 * change details are grouped by "chgmode". For flow type "1", the "idafter" of the first mode "0"
 * entry picks the group. For flow type "2", once a mode "0" entry exists, the first mode "2"
 * entry's "idafter" picks it. In any other case getLatestData picks the group whose
 * current-version record ends last.
 */
package kd.swc.hpdi.business.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

import org.apache.commons.collections4.MapUtils;

public class JobLevelApiResultHandler implements IApiResultHandler {

    private static final Log LOGGER = LogFactory.getLog(JobLevelApiResultHandler.class);

    public static final String HSAS_EMPJOBREL = "hsas_empjobrel";
    public static final String HRPI_EMPJOBREL = "hrpi_empjobrel";

    @Override
    public Set<String> getEntityNameSet() {
        Set<String> entityName = new HashSet<>(16);
        entityName.add(HSAS_EMPJOBREL);
        entityName.add(HRPI_EMPJOBREL);
        return entityName;
    }

    @Override
    public List<DynamicObject> execute(List<DynamicObject> apiDataList, List<Map<String, Object>> chgRecodDetail,
        CoreHRMessageContentEntity msgEntity) {
        if (CollectionUtils.isEmpty(apiDataList)) {
            return Collections.emptyList();
        }

        Map<Long, List<DynamicObject>> apiDataMap =
            apiDataList.stream().collect(Collectors.groupingBy(item -> item.getLong("boid")));

        // With a single boid there is nothing to choose between, so every version in the input is
        // returned as is.
        if (apiDataMap.size() == 1) {
            return apiDataList;
        }

        // A null detail list becomes empty, so the grouped map is empty and control falls through
        // to getLatestData.
        if (chgRecodDetail == null) {
            chgRecodDetail = Collections.emptyList();
        }
        Map<String, List<Map<String, Object>>> chgModeMap =
            chgRecodDetail.stream().collect(Collectors.groupingBy(item -> MapUtils.getString(item, "chgmode")));

        List<Map<String, Object>> addChangeModeList = chgModeMap.get("0");
        String flowType = msgEntity.getFlowType();
        if (!CollectionUtils.isEmpty(addChangeModeList)) {
            if ("1".equalsIgnoreCase(flowType)) {
                Long idAfter = MapUtils.getLong(addChangeModeList.get(0), "idafter");
                // An idafter that matches no group, or is null, yields an empty list rather than a
                // fallback to the latest data.
                return apiDataMap.getOrDefault(idAfter, Collections.emptyList());
            } else if ("2".equalsIgnoreCase(flowType)) {
                // Flow type "2" looks at mode "2" entries only when a mode "0" entry is present;
                // with no mode "2" entry it drops to getLatestData.
                List<Map<String, Object>> disabledList = chgModeMap.get("2");
                if (!CollectionUtils.isEmpty(disabledList)) {
                    Long idAfter = MapUtils.getLong(disabledList.get(0), "idafter");
                    return apiDataMap.getOrDefault(idAfter, Collections.emptyList());
                }
            }
        }

        return getLatestData(apiDataMap);
    }

    /**
     * Takes the first iscurrentversion record of each group and keeps the group whose record has
     * the greatest enddate, breaking ties by startdate; e.g. if group A's current record ends
     * later than group B's, A wins whatever their start dates.
     */
    private List<DynamicObject> getLatestData(Map<Long, List<DynamicObject>> apiDataMap) {
        Optional<Optional<DynamicObject>> max = apiDataMap.values().stream().map(dynamicObjects -> dynamicObjects.stream()
            .filter(item -> item.getBoolean("iscurrentversion")).findFirst()).max((first, second) -> {
            boolean firstPresent = first.isPresent();
            boolean secondPresent = second.isPresent();
            if (firstPresent && secondPresent) {
                DynamicObject firstObject = first.get();
                DynamicObject secondObject = second.get();
                int compareTo = firstObject.getDate("enddate").compareTo(secondObject.getDate("enddate"));
                if (compareTo != 0) {
                    return compareTo;
                }
                return firstObject.getDate("startdate").compareTo(secondObject.getDate("startdate"));
            } else if (!firstPresent && secondPresent) {
                return -1;
            } else if (firstPresent) {
                return 1;
            }
            return 0;
        });
        if (max.isPresent() && max.get().isPresent()) {
            DynamicObject dynamicObject = max.get().get();
            // The winner's boid maps back to its whole group, so all versions of that boid are
            // returned, not just the current one.
            long boid = dynamicObject.getLong("boid");
            return apiDataMap.getOrDefault(boid, Collections.emptyList());
        }
        return Collections.emptyList();
    }

}
