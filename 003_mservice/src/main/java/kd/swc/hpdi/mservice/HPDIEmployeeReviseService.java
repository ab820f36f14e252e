/*
 * Handles message-center messages for employee revision by passing each one to the shared
 * EmpInfoReviseHelper instance and returning its result unchanged.
 */
package kd.swc.hpdi.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.message.IHRMsgTplService;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.swc.hpdi.business.helper.EmpInfoReviseHelper;
import kd.swc.hpdi.mservice.api.IHPDIEmployeeReviseService;

/**
 * 供云客协同调用的服务
 */
public class HPDIEmployeeReviseService implements IHPDIEmployeeReviseService, IHRMsgTplService {

    private static final Log LOGGER = LogFactory.getLog(HPDIEmployeeReviseService.class);

    @Override
    public HRMServiceResult consumerSaveMsg(DynamicObject msgCenter) {
        // No local checks run; a null message is passed straight to the helper.
        return EmpInfoReviseHelper.getInstance().consumerSaveMsg(msgCenter);
    }

}
