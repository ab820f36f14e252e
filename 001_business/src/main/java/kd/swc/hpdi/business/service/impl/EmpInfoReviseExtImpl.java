/*
 * Runs the revise-message extension point for one revised entity. It wraps the entity number and
 * parameters in an AfterReviseMsgEvent and lets a plug-in proxy call afterReviseMsg, with
 * DefaultReviseMsgExtServiceImpl as the default implementation. Any exception is logged at info
 * level and reported as a 500 response carrying its message; otherwise the result is 200 with no
 * data.
 */
package kd.swc.hpdi.business.service.impl;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.msgreceive.ICollaReviseMsgExtService;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterReviseMsgEvent;
import kd.swc.hpdi.business.service.IEmpInfoReviseTask;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * <p>
 * 人员信息修订扩展
 * <pre/>
 */
public class EmpInfoReviseExtImpl implements IEmpInfoReviseTask {

    private static final Log LOGGER = LogFactory.getLog(EmpInfoReviseExtImpl.class);

    @Override
    public ResponseDTO<String> execute(String reviseNumber, Map<String, Object> param) {

            try {
                AfterReviseMsgEvent event = new AfterReviseMsgEvent();
                event.setEntityNumber(reviseNumber);
                event.setParam(param);
                HRPluginProxy<ICollaReviseMsgExtService> proxy = HRPlugInProxyFactory.create(
                    new DefaultReviseMsgExtServiceImpl(),
                    ICollaReviseMsgExtService.class,
                    "kd.sdk.swc.hpdi.business.extpoint.msgreceive.ICollaReviseMsgExtService#afterReviseMsg",null);
                // The lambda returns null only to fit the function shape that callReplaceIfPresent
                // takes; afterReviseMsg returns nothing, so any outcome travels through the event.
                proxy.callReplaceIfPresent(extService -> {
                    extService.afterReviseMsg(event);
                    return null;
                });

            } catch (Exception ex) {
                LOGGER.info("[revise] request EmpInfoReviseExtImpl.execute error.", ex);
                return new ResponseDTO<>("500", null,
                        ResManager.loadKDString("人员信息修订扩展点执行失败：{0}", "EmpInfoReviseExtImpl_0",
                                "swc-hpdi-business", ex.getMessage()));
            }
            return new ResponseDTO<>("200", null, null);
    }
}
