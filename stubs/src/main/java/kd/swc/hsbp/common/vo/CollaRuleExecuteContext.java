// Stand-in for the maker's rule-engine input of one collaboration rule: API data, business values, actions.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CollaRuleExecuteContext {

    private Map<String, List<Object>> convertedApiDatas;
    private Long orgId;
    private Date effectTime;
    private String flowType;
    private String orgNumber;
    private Map<String, Object> msgEntity;
    private final List<CollaActContext> collaActContext = new ArrayList<>();

    public Map<String, List<Object>> getConvertedApiDatas() {
        return convertedApiDatas;
    }

    public void setConvertedApiDatas(Map<String, List<Object>> convertedApiDatas) {
        this.convertedApiDatas = convertedApiDatas;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Date effectTime) {
        this.effectTime = effectTime;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public Map<String, Object> getMsgEntity() {
        return msgEntity;
    }

    public void setMsgEntity(Map<String, Object> msgEntity) {
        this.msgEntity = msgEntity;
    }

    public List<CollaActContext> getCollaActContext() {
        return collaActContext;
    }
}
