/*
 * Rolls back the business data linked to the selected void records after the operation
 * transaction. It loads all hpdi_bizdata properties for rows whose bizdatarecord matches the
 * selected ids, passes the application and form ids from the option variables, and calls
 * BizDataRollBackHelper. If rollback errors are returned, the operation's success ids are narrowed
 * to the records without errors, and one error entry is added per failed code.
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
 * 业务数据作废记录回滚
 */
public class BizDataRecordRollbackOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("bizdatastatus");
        fieldKeys.add("bizdatacode");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] bizDataRecordArr = args.getDataEntities();
        // An empty selection returns early, so no query or rollback call is made.
        if (SWCArrayUtils.isEmpty(bizDataRecordArr)) {
            return;
        }
        List<Long> bizDataRecordIds = Arrays.stream(bizDataRecordArr)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());

        // The select list covers every property of hpdi_bizdata, because the rollback helper works
        // on the full rows.
        String allCols = SWCHisBaseDataHelper.getSelectProperties("hpdi_bizdata");
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(allCols
                , new QFilter[]{new QFilter("bizdatarecord", "in", bizDataRecordIds)});
        // This map carries the rollback context. It stays empty when the option has no variables.
        Map<String, Object> param = new HashMap<>(16);
        Map<String, String> variables = this.getOption().getVariables();
        if (null != variables) {
            // A missing currbizappid or billFormId variable is stored as a null value under its
            // key.
            param.put("appNumber", variables.get("currbizappid"));
            param.put("billFormId", variables.get("billFormId"));
        }
        // The returned map is keyed by business-data code, with the failure text as its value.
        Map<String, String> errorMap = BizDataRollBackHelper.doRollBackForNoCircle(param, bizDataArr, true);
        // When there are no errors, the success ids set by the framework are left as they are.
        if (!errorMap.isEmpty()) {
            int initialCapacity = bizDataRecordArr.length - errorMap.size();
            // The capacity is a size hint only. For example, 5 records with 2 errors gives 3,
            // while 2 records with 3 errors gives -1, so 10 is used instead, avoiding a negative
            // capacity.
            initialCapacity = initialCapacity > 0 ? initialCapacity : 10;
            List<Object> successPkIds = new ArrayList<Object>(initialCapacity);
            for (DynamicObject bizDataRecord : bizDataRecordArr) {
                // A record counts as successful when its own bizdatacode has no entry in the error
                // map.
                if (!errorMap.containsKey(bizDataRecord.getString("bizdatacode"))) {
                    successPkIds.add(bizDataRecord.getLong("id"));
                }
            }
            this.getOperationResult().setSuccessPkIds(successPkIds);
            for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setErrorCode("rollback_fail");
                // The message joins the code and its failure text with a full-width colon, for
                // example "code：reason".
                errorInfo.setMessage(entry.getKey() + "：" + entry.getValue());
                errorInfo.setErrorLevel(String.valueOf(ErrorLevel.Error));
                this.getOperationResult().getAllErrorInfo().add(errorInfo);
            }
        }
    }
}
