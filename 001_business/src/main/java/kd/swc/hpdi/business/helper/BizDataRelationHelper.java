/*
 * Helpers that match bill entries against already-submitted change data of bill type "1", skipping
 * records with status codes 5 to 8, and that build relation records between an imported entry and
 * the latest earlier record. Callers first use getEmpRelsAndItems to fill id sets, which feed one
 * of the two getSubmitBizData queries. Those queries return lists keyed by concatenated ids,
 * newest effective date first. A record from those lists is then passed with an imported object to
 * setRelationShip, which marks both and produces a relation object through saveRelationObj.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class BizDataRelationHelper {

    private static Log logger = LogFactory.getLog(BizDataRelationHelper.class);

    private static final String[] EXCLUDE_BIZ_DATA_STATUS_ARR = {"5", "6", "7", "8"};

    /**
     * 获取员工岗位关系Id和项目ID
     */
    public static void getEmpRelsAndItems(List<DynamicObject> bizDataBillEntries, Set<Long> empRelIds, Set<Long> itemIds) {
        // Adds into the caller's sets rather than returning new ones, so ids from several calls
        // accumulate and duplicates collapse; each entry contributes one relation id and one item
        // id per row of its "entryentity" collection.
        for (DynamicObject bizData : bizDataBillEntries) {
            empRelIds.add(bizData.getLong("empposorgrel.id"));
            DynamicObjectCollection bizDataDetails = bizData.getDynamicObjectCollection("entryentity");
            for (DynamicObject bizDataDetail : bizDataDetails) {
                itemIds.add(bizDataDetail.getLong("bizitem.id"));
            }
        }
    }

    /**
     * 按人员 获取已提交的异动数据
     */
    public static Map<String, List<DynamicObject>> getSubmitBizData(Set<Long> empRelIds, Set<Long> itemIds,
                                                                    Set<String> bizDataCodes) {
        List<QFilter> list = new ArrayList<QFilter>();
        list.add(new QFilter("empposorgrel", "in", empRelIds));
        list.add(new QFilter("bizitem", "in", itemIds));
        list.add(new QFilter("bizdatastatus", "not in", EXCLUDE_BIZ_DATA_STATUS_ARR));
        list.add(new QFilter("billtype", "=", "1"));
        // Sorting by effective date descending matters: the stream filter and the list appends
        // keep that order, so the first element of each returned list is the record with the
        // latest effective date.
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER
                .query("empposorgrel,bizdatacode,bizitem,effectivedate,expirydate,bizdatastatus,calperiod",
                        list.toArray(new QFilter[list.size()]), "effectivedate desc");

        // Drops records whose code is in bizDataCodes, so codes the caller is currently handling
        // are not matched against themselves.
        List<DynamicObject> filterList = Arrays.asList(bizDatas).stream()
                .filter((dy) -> !bizDataCodes.contains(dy.getString("bizdatacode"))).collect(Collectors.toList());


        Map<String, List<DynamicObject>> submitBizDataMap = new HashMap<>(16);
        if (bizDatas != null) {
            for (DynamicObject bizData : filterList) {
                String empPosId = bizData.getString("empposorgrel.id");
                String bizitemId = bizData.getString("bizitem.id");
                // The key is a plain concatenation with no separator, e.g. relation id "100" and
                // item id "200" give "100200"; readers of the map must build keys the same way.
                String empItemKey = empPosId + bizitemId;
                putValueToListValueMap(submitBizDataMap, bizData, empItemKey);
            }
        }
        return submitBizDataMap;
    }

    /**
     * 按维度 获取已提交的异动数据
     */
    public static Map<String, List<DynamicObject>> getSubmitBizDataByDim(Set<Long> personIds,Set<Long> payrollGrpIds,Set<Long> bizItemIds, Set<String> bizDataCodes) {
        // Each later and() narrows this single filter, so a record must match the person, payroll
        // group, item, bill type and status conditions together.
        QFilter filter = new QFilter("empposorgrel.person.id", "in", personIds);
        filter.and("bizdatadim.payrollgroup.id", "in", payrollGrpIds);
        filter.and("bizitem", "in", bizItemIds);
        filter.and("billtype", "=", "1");
        filter.and("bizdatastatus", "not in", EXCLUDE_BIZ_DATA_STATUS_ARR);

        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER
                .query("empposorgrel,bizdatacode,bizitem,effectivedate,expirydate,bizdatastatus,calperiod,bizdatadim",
                        new QFilter[] { filter }, "effectivedate desc");

      //剔除编码在 bizDataCodes 中的异动
        List<DynamicObject> filterList = Arrays.asList(bizDataArr).stream().filter((dy) -> !bizDataCodes.contains(dy.getString("bizdatacode"))).collect(Collectors.toList());

        Map<String, List<DynamicObject>> submitBizDataMap = new HashMap<String, List<DynamicObject>>(16);
        for (DynamicObject bizData : filterList) {
            String personId = bizData.getString("empposorgrel.person.id");
            String payrollGrpId = bizData.getString("bizdatadim.payrollgroup.id");
            String bizItemId = bizData.getString("bizitem.id");
            // Key is person id, payroll group id and item id joined in that order with no
            // separator.
            String key = personId + payrollGrpId + bizItemId;
            putValueToListValueMap(submitBizDataMap, bizData, key);
        }
        return submitBizDataMap;
    }

    /**
     * map 输入异动多条情况 处理
     */
    private static void putValueToListValueMap(Map<String, List<DynamicObject>> map, DynamicObject value, String mKey) {
        // Creates the list on first use of a key and appends afterwards, so several records for
        // the same key are all kept in insertion order.
        List<DynamicObject> valueList = map.get(mKey);
        //异动数据
        if (valueList == null) {
            valueList = new ArrayList<DynamicObject>(10);
            map.put(mKey, valueList);
        }
        valueList.add(value);
    }


    /**
     * 建立数据关系
     */
    public static DynamicObject setRelationShip(Map<String, Object> queryMap, DynamicObject lastBizData,
                                                DynamicObject excelObj) {
        if (lastBizData == null || excelObj == null) {
            return null;
        }
        // Only the first detail row's dates are compared, and that row must exist; an empty
        // "entryentity" collection makes get(0) throw.
        DynamicObject detail = excelObj.getDynamicObjectCollection("entryentity").get(0);
        Date excelEffectDate = detail.getDate("effectivedate");
        Date excelExpiryDate = detail.getDate("expirydate");

        Date transSalaryDate = lastBizData.getDate("effectivedate");
        Date transSalaryExpiryDate = lastBizData.getDate("expirydate");

        // Without both effective dates no comparison is possible, so no relation is built.
        if(excelEffectDate == null || transSalaryDate == null ){
            return null;
        }
        //情况1、excel生效日期时间>交易薪酬异动表数据最后一次生效开始日期时间
        if (excelEffectDate.after(transSalaryDate)) {
            //两者都没有截止日期
            if (transSalaryExpiryDate == null && excelExpiryDate == null) {
                excelObj.set("relationdata", "A");
                logger.info("setRelationShip...bizdatacode={}",excelObj.getString("bizdatacode"));
                return saveRelationObj(queryMap, excelObj, lastBizData, "B");
            }
            // excel生效日期时间在截至时间之前 excel截至时间为空
            if (transSalaryExpiryDate != null && excelExpiryDate == null
                    && !excelEffectDate.after(transSalaryExpiryDate)) {
                excelObj.set("relationdata", "A");
                return saveRelationObj(queryMap, excelObj, lastBizData, "B");

            }
            //两者都有截止时间：excel生效日期不晚于已有截止时间，且excel截止时间不早于已有截止时间
            if (transSalaryExpiryDate != null && excelExpiryDate != null
                    && !excelEffectDate.after(transSalaryExpiryDate) && !excelExpiryDate.before(transSalaryExpiryDate)) {
                excelObj.set("relationdata", "A");
                return saveRelationObj(queryMap, excelObj, lastBizData, "B");
            }
        } else if (excelEffectDate.before(transSalaryDate) || excelEffectDate.compareTo(transSalaryDate)==0) {
            //情况2、excel生效日期时间<=交易薪酬异动表数据最后一次生效开始日期时间
            excelObj.set("relationdata", "C");
            return saveRelationObj(queryMap, excelObj, lastBizData, "A");
        }
        // Reached when the imported record starts later but its dates fit none of the three expiry
        // combinations, e.g. both records have expiry dates and the imported one ends before the
        // existing one.
        return null;
    }

    /**
     * 创建关系对象
     */
    public static DynamicObject saveRelationObj(Map<String, Object> queryMap, DynamicObject excelObj,
                                                DynamicObject lastBizData, String isConflict) {
        // Fills a fresh relation object with the current time, the flag passed in, the bill number
        // and both record codes, then returns it to the caller.
        DynamicObject relationObj = HPDIDataServiceHelper.HPDI_BIZDATARELATION_HELPER.generateEmptyDynamicObject();
        relationObj.set("dataobtaintime", new Date());
        relationObj.set("isconfilct", isConflict);
        // A null queryMap yields an empty bill number; a map without "billno" yields null.
        relationObj.set("billno", null == queryMap? "":queryMap.get("billno"));
        relationObj.set("bizdatacode", excelObj.getString("bizdatacode"));
        relationObj.set("relationbizdatacode", lastBizData.getString("bizdatacode"));
        logger.info("setRelationShip...saveRelationObj...bizdatacode={}",excelObj.getString("bizdatacode"));
        return relationObj;
    }
}
