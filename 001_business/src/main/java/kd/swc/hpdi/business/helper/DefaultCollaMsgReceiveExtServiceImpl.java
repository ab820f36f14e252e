/*
 * Default message-receive extension: it reports a saved incoming message as successful and returns
 * the parsed content list unchanged as the event result, so neither step alters the data.
 */
package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.business.msgreceive.ICollaMsgReceiveExtService;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterParseMsgContentEvent;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterSaveReceiveMsgEvent;

/**
 * 默认的协同平台消息接收中心扩展接口实现类
 */
public class DefaultCollaMsgReceiveExtServiceImpl implements ICollaMsgReceiveExtService {

    @Override
    public void afterSaveReceiveMsg(AfterSaveReceiveMsgEvent event) {
        event.setResult(true);
    }

    @Override
    public void afterParseMsgContent(AfterParseMsgContentEvent event) {
        event.setResult(event.getMsgContentList());
    }
}
