/*
 * Recomputes the salary-transfer status of change-data bills flagged as changed ("ischange" =
 * "1"). Bills are read once, handled in batches of 500, and each batch is saved with one update
 * call. For each bill, the distinct non-empty statuses of its detail rows are collected. A single
 * status maps to a whole-bill status, and a mix maps to a partial status chosen by a fixed
 * priority. The flag is then reset to "0".
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.common.constants.BizDataTransSalaryStatusEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataTransSalaryStatusHelper {

    private static final Log logger = LogFactory.getLog(BizDataTransSalaryStatusHelper.class);

    /**
     * Maps a detail-row status to the whole-bill status used when every non-empty row shares it; a
     * status missing from this map yields null.
     */
    private static Map<String, String> statusMap = new HashMap<>(16);

    static {
        statusMap.put(BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode(), BizDataTransSalaryStatusEnum.ALL_TO_BE_PUSH.getCode());
        statusMap.put(BizDataStatusEnum.PUSHED_SALARY.getCode(), BizDataTransSalaryStatusEnum.ALL_PUSHED.getCode());
        statusMap.put(BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode(), BizDataTransSalaryStatusEnum.ALL_PUSHED_FAIL.getCode());
        statusMap.put(BizDataStatusEnum.DISABLED.getCode(), BizDataTransSalaryStatusEnum.ALL_ABANDON.getCode());
        statusMap.put(BizDataStatusEnum.SALARY_REJECT.getCode(), BizDataTransSalaryStatusEnum.ALL_HSAS_REJECT.getCode());
        statusMap.put(BizDataStatusEnum.WITHDRAWN.getCode(), BizDataTransSalaryStatusEnum.ALL_ROLLBACK.getCode());
        statusMap.put(BizDataStatusEnum.HSAS_DISABLED.getCode(), BizDataTransSalaryStatusEnum.ALL_HSAS_ABANDON.getCode());
    }

    /**
     * 刷新状态已变更的异动批次单据的传薪状态
     */
    public static void refreshBizDataBillTransStatus(List<Long> bizDataBillIdList) {
        // 获取状态已变更的批次
        DynamicObject[] bizDataBillArr = getStatusHasChangedBills(bizDataBillIdList);

        if (SWCArrayUtils.isEmpty(bizDataBillArr)) {
            logger.info("No bizDataBill to be refreshed!");
            return;
        }
        logger.info("Number of bizDataBill to be refreshed is : {}", bizDataBillArr.length);
        List<DynamicObject> bizDataBills = new ArrayList<>(Arrays.asList(bizDataBillArr));
        // 分批处理
        List<List<DynamicObject>> partitionList = Lists.partition(bizDataBills, 500);
        for (List<DynamicObject> subList : partitionList) {
            updateBizDataBillTransStatus(subList);
        }
    }

    private static void updateBizDataBillTransStatus(List<DynamicObject> bizDataBills) {
        for (DynamicObject bizDataBill : bizDataBills) {
            summaryTransSalaryStatus(bizDataBill);
        }
        HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(bizDataBills.toArray(new DynamicObject[0]));
    }

    /**
     * 获取异动批次明细行传薪状态，汇总更新单据传薪状态
     */
    private static void summaryTransSalaryStatus(DynamicObject bizDataBill) {
        // An empty bill is left unchanged but still goes into the batch update.
        if (SWCObjectUtils.isEmpty(bizDataBill)) {
            return;
        }

        QFilter filter = new QFilter("bizdatabillid", "=", bizDataBill.getLong("id"));
        DynamicObject[] bizDataBillEntArr = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query("enttranssalarystatus", new QFilter[]{filter});

        if (SWCArrayUtils.isEmpty(bizDataBillEntArr)) {
            return;
        }

        Set<String> statusSet = new HashSet<>(16);

        String transSalaryStatus = null;

        for (DynamicObject ent : bizDataBillEntArr) {
            String entStatus = ent.getString("enttranssalarystatus");

            // Rows with no status are ignored, so they never turn a uniform bill into a mixed one.
            if (SWCStringUtils.isEmpty(entStatus)){
               continue;
            }
            statusSet.add(entStatus);
            //  存在待推薪数据，单据状态为部分待推薪跳出循环
            if (statusSet.size() > 1 && statusSet.contains(BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode())) {
                transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_TO_BE_PUSH.getCode();
                break;
            }
        }

        // With no non-empty row status, the bill keeps its "ischange" flag and is selected again
        // on the next refresh.
        if (statusSet.isEmpty()){
            return;
        }
        //  单据状态为空时，根据传薪状态组合情况获取单据传薪状态
        //  只有一种状态时，将异动明细行状态根据转换关系映射为单据状态
        //  存在多种状态时，按包含的状态映射为对应的部分传薪状态
        if (SWCStringUtils.isEmpty(transSalaryStatus)) {
            boolean onlyOneState = 1 == statusSet.size();
            if (onlyOneState) {
                transSalaryStatus = statusMap.get(statusSet.iterator().next());
            } else if (statusSet.contains(BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode())) {
                transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_PUSHED_FAIL.getCode();
            } else if (statusSet.contains(BizDataStatusEnum.SALARY_REJECT.getCode())) {
                transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_HSAS_REJECT.getCode();
            } else if (statusSet.contains(BizDataStatusEnum.WITHDRAWN.getCode())) {
                transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_ROLLBACK.getCode();
            } else if (statusSet.contains(BizDataStatusEnum.DISABLED.getCode())) {
                transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_ABANDON.getCode();
            } else if (statusSet.contains(BizDataStatusEnum.HSAS_DISABLED.getCode())) {
                transSalaryStatus = BizDataTransSalaryStatusEnum.SUB_HSAS_ABANDON.getCode();
            }
        }

        logger.info("...{} transSalaryStatus is : {}",bizDataBill.getString("billno"),transSalaryStatus);
        bizDataBill.set("transsalarystatus", transSalaryStatus);
        // Clearing the flag keeps the bill out of getStatusHasChangedBills until its rows change
        // again.
        bizDataBill.set("ischange","0");
    }

    /**
     * 获取数据状态已被更新的异动批次单据
     */
    private static DynamicObject[] getStatusHasChangedBills(List<Long> bizDataBillIdList){
        QFilter filter = new QFilter("ischange", "=", "1");
        // A null or empty id list removes the id restriction, so every flagged bill is refreshed.
        if (!CollectionUtils.isEmpty(bizDataBillIdList)){
            filter.and("id", "in", bizDataBillIdList);
        }
        return HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id, billno, transsalarystatus, ischange", new QFilter[]{filter});
    }
}
