/*
 * Serialised with fastjson: each annotated field is written under its lower-case name and read
 * back under either that name or its camel-case form, while unannotated fields such as id, number,
 * name and enable already use their own names both ways. Both list fields are set to empty lists
 * with room for ten, so a freshly created policy writes them as empty arrays rather than leaving
 * them out.
 */
package kd.swc.hpdi.common.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A rule-engine policy with its rules and usable ranges, sent to the policy service. The JSON
 * keys are the lower-cased property names, and both lists are always present (empty at least).
 */
public class HRPolicyEntity {

    private Long id;

    private String number;

    private String name;

    private String description;

    @JSONField(name = "bizappid", alternateNames = {"bizAppId"})
    private String bizAppId;

    private Long scene;

    @JSONField(name = "createbu", alternateNames = {"createBu"})
    private Long createBu;

    @JSONField(name = "policymode", alternateNames = {"policyMode"})
    private String policyMode;

    @JSONField(name = "isdefaultresult", alternateNames = {"isDefaultResult"})
    private Boolean isDefaultResult;

    /**
     * Plain text; this class does not parse or check its content.
     */
    private String results;

    private Boolean enable;

    @JSONField(name = "entryrulelist", alternateNames = {"entryRuleList"})
    private List<HrRuleDesignEntity> entryRuleList = new ArrayList<>(10);

    @JSONField(name = "entrybulist", alternateNames = {"entryBuList"})
    private List<HrUsableRangeEntity> entryBuList = new ArrayList<>(10);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public Long getScene() {
        return scene;
    }

    public void setScene(Long scene) {
        this.scene = scene;
    }

    public Long getCreateBu() {
        return createBu;
    }

    public void setCreateBu(Long createBu) {
        this.createBu = createBu;
    }

    public String getPolicyMode() {
        return policyMode;
    }

    public void setPolicyMode(String policyMode) {
        this.policyMode = policyMode;
    }

    public Boolean getIsDefaultResult() {
        return isDefaultResult;
    }

    public void setIsDefaultResult(Boolean isDefaultResult) {
        this.isDefaultResult = isDefaultResult;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    /**
     * Takes the stored text of the enable field: "1" or "true" is enabled.
     */
    @JSONField(deserialize = false)
    public void setEnable(String enable) {
        // Maps stored text to a Boolean: "1" or any case of "true" gives true, any other text such
        // as "0", "" or "Y" gives false, and null stays null. deserialize = false keeps fastjson
        // from reading the enable key through this String overload, so JSON input goes through the
        // Boolean setter.
        this.enable = enable == null ? null : "1".equals(enable) || "true".equalsIgnoreCase(enable);
    }

    public List<HrRuleDesignEntity> getEntryRuleList() {
        return entryRuleList;
    }

    public void setEntryRuleList(List<HrRuleDesignEntity> entryRuleList) {
        // Replaces the list with the one passed in, so a caller that passes null removes the empty
        // default and later readers must handle null.
        this.entryRuleList = entryRuleList;
    }

    public List<HrUsableRangeEntity> getEntryBuList() {
        return entryBuList;
    }

    public void setEntryBuList(List<HrUsableRangeEntity> entryBuList) {
        this.entryBuList = entryBuList;
    }
}
