/*
 * A plain holder for one usable range: a record id, a business unit id, a flag for whether
 * subordinate units are included, and a modify status string, mapped to and from JSON by fastjson.
 */
package kd.swc.hpdi.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One usable range (business unit) of a rule-engine policy; sent with lower-case keys.
 */
public class HrUsableRangeEntity {

    private Long id;

    /**
     * fastjson writes the lower-case name and also accepts the camel-case alternate when parsing,
     * so payloads in either key style fill this field.
     */
    @JSONField(name = "entitybu", alternateNames = {"entityBu"})
    private Long entityBu;

    @JSONField(name = "iscontainssub", alternateNames = {"isContainsSub"})
    private Boolean isContainsSub;

    @JSONField(name = "modifystatus", alternateNames = {"modifyStatus"})
    private String modifyStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntityBu() {
        return entityBu;
    }

    public void setEntityBu(Long entityBu) {
        this.entityBu = entityBu;
    }

    public Boolean getIsContainsSub() {
        return isContainsSub;
    }

    public void setIsContainsSub(Boolean isContainsSub) {
        this.isContainsSub = isContainsSub;
    }

    public String getModifyStatus() {
        return modifyStatus;
    }

    public void setModifyStatus(String modifyStatus) {
        this.modifyStatus = modifyStatus;
    }
}
