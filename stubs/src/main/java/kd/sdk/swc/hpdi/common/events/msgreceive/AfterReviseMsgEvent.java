// Stand-in for the SDK event passed to the revise-message extension.
package kd.sdk.swc.hpdi.common.events.msgreceive;

import java.util.Map;

public class AfterReviseMsgEvent {

    private String entityNumber;
    private Map<String, Object> param;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
