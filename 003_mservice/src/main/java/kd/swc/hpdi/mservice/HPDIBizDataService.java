/*
 * Exposes the business-data microservice. One method finds which business items of an item group
 * are already used by bills. The others each build a fresh save or update helper and return its
 * map unchanged. The lookup reads loosely typed keys from the parameter map, checks them, filters
 * bills on the entry item field and collects the distinct item ids. Every rejected input or empty
 * query yields an empty map rather than null.
 */
package kd.swc.hpdi.mservice;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataSaveHelper;
import kd.swc.hpdi.business.helper.BizDataUpdateHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.mservice.api.IHPDIBizDataService;

/**
 * 业务数据服务实现类
 *
 */
public class HPDIBizDataService implements IHPDIBizDataService {

    private static final Log logger = LogFactory.getLog(HPDIBizDataService.class);

    /**
     * Field path of the item id on bill entries. It serves as the selected property and as the
     * filter field, and is read back as the flattened column name of each result row.
     */
    private static final String SELECT_PROPERTIES = "hpdi_bizdatabillent.entryentity.bizitem";

    /**
     * 获取业务数据项已使用列表
     */
    @Override
    public Map<String, Object> getUsedBizItemsFromBizItemGroup(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(5);
        if (params == null || params.isEmpty()) {
            return result;
        }

        Object bizItemGroupIdObj = params.get("bizItemGroupId");
        Object bizItemIdsObj = params.get("bizItemIds");

        logger.info("HPDIBizDataService.getUsedBizItemsFromBizItemGroup bizItemGroupId：{}, toBeQueryBizItemIds: {}", bizItemGroupIdObj, bizItemIdsObj);

        // Only a non-zero Long passes; an Integer or String id, or 0, returns the empty map.
        if (!(bizItemGroupIdObj instanceof Long) || (Long) bizItemGroupIdObj == 0) {
            return result;
        }

        Long bizItemGroupId = (Long) bizItemGroupIdObj;

        // 构造业务数据项集合的过滤条件
        QFilter filter = new QFilter("bizitemgroup", "=", bizItemGroupId);
        filter.and("billstatus", "!=", "F");


        if (bizItemIdsObj != null) {
            JSONArray bizItemIdsJson;
            try {
                // A value that is not a fastjson JSONArray throws ClassCastException here, and the
                // method returns the empty map instead of querying without the item restriction.
                bizItemIdsJson = (JSONArray) bizItemIdsObj;
            } catch (Exception e) {
                return result;
            }
            filter.and(SELECT_PROPERTIES, "in", bizItemIdsJson.toArray());
        }

        DynamicObjectCollection bizDataBillQueryResult = HPDIDataServiceHelper.HPDI_BIZDATABILLQUERY_HELPER.queryOriginalCollection(SELECT_PROPERTIES, new QFilter[]{filter});
        // When no bill matches, the caller gets no keys at all, not an empty bizItemIdsUsed set.
        if (CollectionUtils.isEmpty(bizDataBillQueryResult)) {
            return result;
        }

        Set<Long> bizItemIdsUsed = new HashSet<>(16);
        // Each row is one bill entry, so an item used by several bills or entries appears
        // repeatedly; the set keeps it once.
        for (DynamicObject bizDataBillObj : bizDataBillQueryResult) {
            bizItemIdsUsed.add(bizDataBillObj.getLong(SELECT_PROPERTIES));
        }

        result.put("bizItemGroupId", bizItemGroupIdObj);
        result.put("bizItemIds", bizItemIdsObj);
        result.put("bizItemIdsUsed", bizItemIdsUsed);
        return result;
    }


    /**
     * 保存业务数据
     *
     * @param params 业务数据params
     */
    @Override
    public Map<String, Object> saveBizData(Map<String, Object> params) {
        BizDataSaveHelper serviceHelper = new BizDataSaveHelper();
        return serviceHelper.saveBizData(params);
    }

    /**
     * 变动生效
     *
     * @param param 对象标识
     */
    @Override
    public Map<String, Object> changeDepemp(Map<String, Object> param) {
        BizDataUpdateHelper bizDataHelper = new BizDataUpdateHelper();
        return bizDataHelper.changeDepemp(param);
    }

    /**
     * 批量更新业务数据
     *
     * @param params 业务数据params
     */
    @Override
    public Map<String, Object> updateBizData(List<Map<String, Object>> params) {
        BizDataUpdateHelper bizDataHelper = new BizDataUpdateHelper();
        return bizDataHelper.updateBizData(params);
    }
}
