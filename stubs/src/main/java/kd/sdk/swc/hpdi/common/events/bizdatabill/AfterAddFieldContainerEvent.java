// Stand-in for the SDK event passed to the bill-entry extension after the grid field containers are added.
package kd.sdk.swc.hpdi.common.events.bizdatabill;

import java.util.Map;

public class AfterAddFieldContainerEvent {

    private Map<String, Object> customParams;
    private Map<String, String> fieldRelationMap;

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Map<String, String> getFieldRelationMap() {
        return fieldRelationMap;
    }
}
