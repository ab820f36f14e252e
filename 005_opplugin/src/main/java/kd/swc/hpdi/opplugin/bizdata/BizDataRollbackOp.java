/*
 * Runs the detail-data rollback once the operation's transaction has finished and turns the
 * rollback failures into per-record errors. It reloads the full records for the selected ids. It
 * then calls the circle or non-circle rollback helper, chosen by the operation key, and passes the
 * option variables currbizappid and billFormId as parameters. When the helper returns errors, only
 * records whose key is absent from the error map are marked successful, and each error becomes an
 * entry showing the record code and its reason.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataRollBackHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * 明细数据回退
 */
public class BizDataRollbackOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // The id is needed later to re-query the selected records by primary key.
        fieldKeys.add("id");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] waitRollbackData = args.getDataEntities();
        // With no selected records there is nothing to roll back.
        if (SWCArrayUtils.isEmpty(waitRollbackData)) {
            return;
        }

        List<Long> bizDataIds = Arrays.stream(waitRollbackData).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        String allCols = SWCHisBaseDataHelper.getSelectProperties("hpdi_bizdata");
        // Reloads every property of hpdi_bizdata for the selected ids, so the rollback helper
        // works on full records and not only on the id loaded for the operation.
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(allCols, new QFilter[] { new QFilter("id", "in", bizDataIds) });
        List<DynamicObject> bizDataList = Arrays.asList(bizDataArr);
        String opKey = args.getOperationKey();
        // 收集传参
        Map<String, Object> param = new HashMap<>(16);
        Map<String, String> variables = this.getOption().getVariables();
        if (null != variables) {
            param.put("appNumber", variables.get("currbizappid"));
            param.put("billFormId", variables.get("billFormId"));
        }
        // Any other operation key leaves this map empty, so the error handling below is skipped.
        Map<String, String> errorMap = new HashMap<>(16);
        if ("circlerollback".equals(opKey)) {
            errorMap = BizDataRollBackHelper.doRollBackForCircle(param, bizDataArr);
        } else if ("nocirclerollback".equals(opKey)) {
            errorMap = BizDataRollBackHelper.doRollBackForNoCircle(param, bizDataArr, false);
        }

        if (!errorMap.isEmpty()) {
            // Example: 5 records with 2 errors gives a capacity of 3; if every record failed (5 -
            // 5 = 0), it falls back to 10.
            int initialCapacity = bizDataList.size() - errorMap.size();
            initialCapacity = initialCapacity > 0 ? initialCapacity : 10;
            List<Object> successBizDataIds = new ArrayList<>(initialCapacity);
            Map<String, String> codeMap = new HashMap<>(bizDataList.size());
            for (DynamicObject bizData : bizDataList) {
                String bizDataCode = bizData.getString("bizdatacode");
                // 同一编码可能对应多条数据，报错时需要确定唯一性
                String key = bizDataCode;
                // The key has to match how the helper keys its error map: the code alone, or, for
                // circle rollback of billtype "2", the code plus "_" plus the id, e.g. "C001_123".
                if ("circlerollback".equals(opKey)
                    && "2".equals(bizData.getString("billtype"))) {
                    key = key + '_' + bizData.getString("id");
                }
                // Maps the key back to the plain code so error messages show the record code.
                codeMap.put(key, bizDataCode);
                if (!errorMap.containsKey(key)) {
                    successBizDataIds.add(bizData.getLong("id"));
                }
            }

            // Replaces the success list with the records that have no entry in the error map.
            this.getOperationResult().setSuccessPkIds(successBizDataIds);
            for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setErrorCode("rollback_fail");
                // The message is the record code, a full-width colon, then the reason returned by
                // the helper.
                errorInfo.setMessage(codeMap.get(entry.getKey()) + "："+ entry.getValue());
                errorInfo.setErrorLevel(String.valueOf(ErrorLevel.Error));
                this.getOperationResult().getAllErrorInfo().add(errorInfo);
            }
        }
    }
}
