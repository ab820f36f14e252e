/*
 * Binds each imported update-expiry-date entry to its original business data and changes the
 * entries in place. doFilterCore reads the latest-data map and the add-type list from the query
 * map. matchOriginal resolves one original per detail, copies the original's dates onto the detail
 * and sets the entry's original code. An entry with an unresolved detail gets an error response,
 * and the next filter then sees all entries with whatever values were set.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，导入更新失效日期时匹配原业务数据
 * </p>
 * Each imported entry is matched, per detail, to the original add-type data of its person and
 * item, as loaded by UEDCommPreDataFilter (which runs before): the data of the imported original
 * code, else the latest one ("bizDataNewMap"). The entry gets the original code
 * (originalbizdatacode) and each detail the original's effective and expiry dates, which the
 * later filters check against.
 */
public class UEDBizDataCodeFilter implements IBizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {
        doFilterCore(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    @SuppressWarnings("unchecked")
    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries,
                              Map<String, Map<String, Object>> responses) {
        Object newMap = queryMap.get("bizDataNewMap");
        // A missing or mistyped value becomes an empty collection, so matching then fails with a
        // message instead of a cast error.
        Map<String, DynamicObject> bizDataNewMap = newMap instanceof Map
                ? (Map<String, DynamicObject>) newMap : new HashMap<>(1);
        Object list = queryMap.get("bizDataDynamicList");
        List<DynamicObject> bizDataList = list instanceof List ? (List<DynamicObject>) list : new ArrayList<>(1);
        for (DynamicObject entry : bizDataBillEntries) {
            String errorMsg = matchOriginal(entry, bizDataNewMap, bizDataList);
            if (errorMsg != null) {
                // Only the message is set here; no present error code is added.
                Map<String, Object> responseMap = new HashMap<>(3);
                responseMap.put("key_result_error_msg", errorMsg);
                responses.put(entry.getString("bizdatacode"), responseMap);
            }
        }
    }

    private String matchOriginal(DynamicObject entry, Map<String, DynamicObject> bizDataNewMap,
                                 List<DynamicObject> bizDataList) {
        // Ids are compared as strings, the same form UEDCommPreDataFilter used to build its keys.
        String importedCode = entry.getString("originalbizdatacode");
        String empPosId = entry.getString("empposorgrel.id");
        String originalCode = null;
        for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
            String bizItemId = detail.getString("bizitem.id");
            DynamicObject original;
            if (SWCStringUtils.isEmpty(importedCode)) {
                // The two ids are joined with no separator; for example, empposorgrel "12" and
                // item "345" give "12345".
                original = bizDataNewMap.get(empPosId + bizItemId);
                if (original == null) {
                    return ResManager.loadKDString("未找到该人员该业务项目的原业务数据", "UEDBizDataCodeFilter_0",
                            "swc-hpdi-business", new Object[0]);
                }
            } else {
                // The search uses the imported code, the entry's empposorgrel and the detail's
                // item. The list holds only add-type data, so a code of another bill type is not
                // found.
                original = bizDataList.stream()
                        .filter(bizData -> SWCStringUtils.equals(importedCode, bizData.getString("bizdatacode"))
                                && SWCStringUtils.equals(empPosId, bizData.getString("empposorgrel.id"))
                                && SWCStringUtils.equals(bizItemId, bizData.getString("bizitem.id")))
                        .findFirst().orElse(null);
                if (original == null) {
                    return MessageFormat.format(ResManager.loadKDString("原业务数据识别号{0}与人员、业务项目不匹配",
                            "UEDBizDataCodeFilter_1", "swc-hpdi-business", new Object[0]), importedCode);
                }
            }
            // The entry keeps the code of the first detail's original, and later details do not
            // change it.
            if (originalCode == null) {
                originalCode = original.getString("bizdatacode");
            }
            // The dates are written detail by detail, so an entry that fails on a later detail
            // keeps the dates already copied to earlier details.
            detail.set("effectivedate", original.getDate("effectivedate"));
            detail.set("expirydate", original.getDate("expirydate"));
        }
        // With no details, originalCode stays null and the imported code is left as it is.
        if (originalCode != null) {
            entry.set("originalbizdatacode", originalCode);
        }
        return null;
    }
}
