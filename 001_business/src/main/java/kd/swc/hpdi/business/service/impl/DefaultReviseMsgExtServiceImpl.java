/*
 * Fallback extension whose afterReviseMsg only calls the interface default; EmpInfoReviseExtImpl
 * hands it to the plug-in proxy.
 */
package kd.swc.hpdi.business.service.impl;

import kd.sdk.swc.hpdi.business.extpoint.msgreceive.ICollaReviseMsgExtService;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterReviseMsgEvent;

/**
 * <p>
 * 修订数据扩展点默认实现
 * </p>
 */
public class DefaultReviseMsgExtServiceImpl implements ICollaReviseMsgExtService {

    @Override
    public void afterReviseMsg(AfterReviseMsgEvent event) {
        ICollaReviseMsgExtService.super.afterReviseMsg(event);
    }
}
