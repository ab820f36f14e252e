package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A filter that loads, before the chain runs, data that it puts into the chain's query map.
 */
public interface IBizDataFilterRequest {

    Map<String, Object> getQueryMap(List<DynamicObject> bizDataList);
}
