/*
 * Before save, asks the ssc ITaskService whether any bill in the batch already has tasks, and adds
 * an error to every bill with a task whose poolType is not "2". The request is built once for the
 * whole batch, with billId and entityNumber for each bill. The reply's billTaskMapList is reduced
 * to a map from bill id to a marker, and each bill is then looked up in that map.
 */
package kd.swc.hpdi.opplugin.validator.verify;

import com.alibaba.nacos.shaded.com.google.common.collect.Maps;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hpdi.opplugin.web.verifybill.SummaryVerifyBillDiscardOp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class SummaryVerifyBillSaveValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(SummaryVerifyBillDiscardOp.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataList = this.getDataEntities();
        // One entry per bill, all sent together so the remote service is called only once per
        // batch.
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(11);
        try {
            for (ExtendedDataEntity data : dataList) {
                DynamicObject dataEntity = data.getDataEntity();
                getValidateContext().getBillEntityType().getAppId();
                Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
                paramMap.put("billId", dataEntity.getLong("id"));
                paramMap.put("entityNumber", dataEntity.getDynamicObjectType().getName());
                list.add(paramMap);
            }
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            paramMap.put("list", list);
            logger.info("ITaskService#taskQueryByBillId list:{}", list);
            // The reply is cast without checks; the code below expects success, data,
            // billTaskMapList, taskList, billId and poolType entries.
            Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "taskQueryByBillId", new Object[] { paramMap });

            logger.info("ITaskService#taskQueryByBillId result:{}", result);
            Map<Long, String> matchMap = Maps.newHashMapWithExpectedSize(16);
            // Errors are added only when the reply reports success as the string "true"; any other
            // reply blocks no bill.
            if ((ObjectUtils.isNotEmpty(result)) && (result.get("success").equals("true"))) {
                Map<String, Object> data = (Map<String, Object>)result.get("data");
                if(ObjectUtils.isNotEmpty(data)) {
                    List<Map<String, Object>> billTaskMapList = (List)data.get("billTaskMapList");
                    // Example: a bill with tasks of poolType 2 and 3 is marked because of the 3; a
                    // bill with only poolType 2 tasks, or with none, stays unmarked.
                    for (Map<String, Object> billTaskMap : billTaskMapList) {
                        List<Map<String, Object>> taskList = (List)billTaskMap.get("taskList");
                        if (CollectionUtils.isNotEmpty(taskList)) {
                            for(Map<String, Object> task : taskList){
                                if(!"2".equals(task.get("poolType"))){
                                    // The returned billId must be a Long to match the getLong keys
                                    // used below; break stops at the first qualifying task.
                                    matchMap.put((Long)billTaskMap.get("billId"), "1");
                                    break;
                                }
                            }
                        }
                    }
                }
                for (ExtendedDataEntity datas : dataList) {
                    DynamicObject dataEntity = datas.getDataEntity();
                    String billIdStr = matchMap.get(dataEntity.getLong("id"));
                    if (StringUtils.isNotEmpty(billIdStr)) {
                        addErrorMessage(datas, ResManager.loadKDString("单据已在流程中流转，不能提交。", "SummaryVerifyBillSaveValidator_0", "swc-hpdi-opplugin", new Object[] { }));
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure in the call or in reading the reply is logged here, and the save goes on
            // with no error added.
            logger.error("SummaryVerifyBillSaveValidator...error...", exception);
        }
    }
}
