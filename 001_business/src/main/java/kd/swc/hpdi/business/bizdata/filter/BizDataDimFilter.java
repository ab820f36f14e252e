/*
 * Checks each bill entry's business data dimension in two steps. First, the dimension must belong
 * to the payroll organisation given under "org" in the query map. Second, its id must be in the
 * set of dimensions the permission service returns for this entity. A failing entry gets an error
 * response keyed by its bizdatacode. The next filter is then called through the passed-in filter,
 * so the chain's pruning sees these results. Entries without a dimension are not flagged by either
 * check.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，实现BizDataDimFilter业务逻辑
 * </p>
 * <p>
 * <b>场景</b>：原业务数据中的维度信息合理校验场景
 * </p>
 *
 * @see IBizDataFilter
 */
public class BizDataDimFilter implements IBizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries,
                         IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        // The checks run before delegating, so errors recorded here are visible when the chain
        // drops failed entries before the next filter runs.
        doFilterCore(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries,
                              Map<String, Map<String, Object>> responses) {
        // A null query map or an empty entry list skips both checks, yet doFilter still passes
        // control on to the next filter.
        if (queryMap == null || SWCListUtils.isEmpty(bizDataBillEntries)) {
            return;
        }
        // 步骤：校验业务数据的维度所属薪酬核算组织合法性及业务数据维度权限
        validateBizDataDimOrg(queryMap, bizDataBillEntries, responses);
        // Runs after the org check, so an entry that fails both ends up with the no-permission
        // message, since responses.put replaces the earlier map stored for the same bizdatacode.
        validateBizDataDimPerm(bizDataBillEntries, responses);
    }


    /**
     * 校验业务数据的维度所属薪酬核算组织合法性
     *
     * @param queryMap          查询条件
     * @param billDataBillEntries    过滤后的业务数据
     * @param responses         响应对象
     */
    private void validateBizDataDimOrg(Map<String, Object> queryMap,
                                       List<DynamicObject> billDataBillEntries,
                                       Map<String, Map<String, Object>> responses) {
        Long orgId = (Long) queryMap.get("org");
        // Without an organisation in the query map, the org check is skipped rather than flagging
        // entries.
        if (null == orgId) {
            return;
        }
        for (DynamicObject entry : billDataBillEntries) {
            DynamicObject bizDataDim = entry.getDynamicObject("bizdatadim");
            if (SWCObjectUtils.isEmpty(bizDataDim)) {
                continue;
            }
            Map<String, Object> responseMap = new HashMap<>(16);
            // Compared with Long.equals, so query org 100 against a dimension whose org id is 200
            // flags the entry, while equal ids pass.
            if (!orgId.equals(bizDataDim.getLong("org.id"))) {
                responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfBizDataDimDiffOrg());
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                responses.put(entry.getString("bizdatacode"), responseMap);
            }
        }
    }

    /**
     * 校验业务数据的维度为维度权限
     *
     * @param billDataBillEntries    过滤后的业务数据
     * @param responses         响应对象
     */
    private void validateBizDataDimPerm(List<DynamicObject> billDataBillEntries,
                                       Map<String, Map<String, Object>> responses) {
        String appId="0NXW1VOPH+QV";
        String entityNumber="hpdi_bizdatabillent";
        String pageId="47150e89000000ac";

        // 使用校验权限API获取权限内数据
        Set<Long> bizDataDimIds = SWCPermissionServiceHelper.getBizDataDimSetByPermItem(appId,entityNumber,pageId);
        // A null set applies no restriction and flags nothing. An empty set instead flags every
        // entry that has a dimension, because contains is false for each id.
        if (null == bizDataDimIds) {
            return;
        }
        for (DynamicObject entry : billDataBillEntries) {
            DynamicObject bizDataDim = entry.getDynamicObject("bizdatadim");
            if (SWCObjectUtils.isEmpty(bizDataDim)) {
                continue;
            }
            Map<String, Object> responseMap = new HashMap<>(16);
            if (!bizDataDimIds.contains(bizDataDim.getLong("id"))) {
                responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfBizDataDimNoPerm());
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                responses.put(entry.getString("bizdatacode"), responseMap);
            }
        }
    }
}
