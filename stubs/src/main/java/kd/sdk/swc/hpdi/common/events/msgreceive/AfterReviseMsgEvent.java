// Stand-in for the SDK event passed to the revise-message extension.
package kd.sdk.swc.hpdi.common.events.msgreceive;

import java.util.Map;

public class AfterReviseMsgEvent {

    private String entityNumber;
    private Map<String, Object> param;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
