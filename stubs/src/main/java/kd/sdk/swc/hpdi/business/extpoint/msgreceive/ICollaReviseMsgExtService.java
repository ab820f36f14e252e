// Stand-in for the SDK extension point of revise messages; the default does nothing.
package kd.sdk.swc.hpdi.business.extpoint.msgreceive;

import kd.sdk.swc.hpdi.common.events.msgreceive.AfterReviseMsgEvent;

public interface ICollaReviseMsgExtService {

    default void afterReviseMsg(AfterReviseMsgEvent event) {
    }
}
