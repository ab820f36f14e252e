/*
 * At the start of the operation transaction, reads a JSON list of ids from the option
 * deleteEnabledDataIds. It then sets enable to "0" on those hpdi_subapiset records whose enable is
 * "1" and saves them. Listed records that are already disabled or do not exist are not touched.
 * The plugin never changes the operation's own records; without the option it does nothing.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description:操作选项 deleteEnabledDataIds 中传入的订阅接口设置，若处于启用状态则将其禁用
 */
public class SubApiSettingStatusMutexOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(SubApiSettingStatusMutexOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("msgsubscriber");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        OperateOption option = this.getOption();
        RefObject<String> data = new RefObject<>();
        option.tryGetVariableValue("deleteEnabledDataIds", data);
        String deleteDataIds = data.getValue();
        // An absent option leaves data without a value, so both a missing and an empty option end
        // the method here.
        if (SWCStringUtils.isEmpty(deleteDataIds)) {
            return;
        }
        disableOtherDataWithMsgSubscriberId(deleteDataIds);
    }

    private void disableOtherDataWithMsgSubscriberId(String idString) {
        try {
            // Expects a JSON array of ids, for example [101,102]. An IOException from this block
            // is turned into a business exception below.
            List<Long> ids = SWCJSONUtils.cast(idString, List.class, Long.class);
            SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper("hpdi_subapiset");
            QFilter idFilter = new QFilter("id", "in", ids);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            //只取出需要修改的订阅消息即可
            DynamicObject[] enableDatas = subApiSettingOrm.query("enable", new QFilter[]{idFilter, enableFilter});
            if (enableDatas == null || enableDatas.length == 0) {
                return;
            }
            Arrays.stream(enableDatas).forEach(item -> item.set("enable", "0"));
            subApiSettingOrm.save(enableDatas);
        } catch (IOException ex) {
            LOGGER.info("parse json erro.", ex);
            // Aborts the operation with a business exception that carries the exception's message.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);

    }
}
