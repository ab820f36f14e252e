/*
 * Narrows education-experience API records, grouped by boid, to one group. When several groups
 * exist, it returns the first group, in the grouped map's iteration order, that holds a record
 * flagged both iscurrentversion and ishighestdegree. If no group qualifies, the whole input list
 * is returned rather than an empty one.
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
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

public class PerEduExpApiResultHandler implements IApiResultHandler {

    @Override
    public Set<String> getEntityNameSet() {
        Set<String> entityName = new HashSet<>(16);
        entityName.add("hrpi_pereduexp");
        entityName.add("hsas_pereduexp");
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
        // A single group needs no choice, so the input list is returned unchanged.
        if (!CollectionUtils.isEmpty(apiDataMap)) {
            if (apiDataMap.size() == 1) {
                return apiDataList;
            }
        }
        List<DynamicObject> result = null;
        for (Map.Entry<Long, List<DynamicObject>> longListEntry : apiDataMap.entrySet()) {
            List<DynamicObject> dataList = longListEntry.getValue();
            if (CollectionUtils.isEmpty(dataList)) {
                continue;
            }
            Optional<DynamicObject> first =
                dataList.stream().filter(item -> item.getBoolean("iscurrentversion") && item.getBoolean("ishighestdegree"))
                    .findFirst();
            if (first.isPresent()) {
                // The whole group is returned, including its records that are not current or not
                // the highest degree.
                result = apiDataMap.getOrDefault(longListEntry.getKey(), Collections.emptyList());
                break;
            }
        }
        // With no qualifying group the result stays null, and every record of every group is
        // returned.
        if (CollectionUtils.isEmpty(result)) {

            return apiDataList;
        }
        return result;
    }

}
