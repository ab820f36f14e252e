// Stand-in for the SDK extension point of collaboration message receiving; the defaults do nothing.
package kd.sdk.swc.hpdi.business.msgreceive;

import kd.sdk.swc.hpdi.common.events.msgreceive.AfterParseMsgContentEvent;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterSaveReceiveMsgEvent;

public interface ICollaMsgReceiveExtService {

    default void afterSaveReceiveMsg(AfterSaveReceiveMsgEvent event) {
    }

    default void afterParseMsgContent(AfterParseMsgContentEvent event) {
    }
}
