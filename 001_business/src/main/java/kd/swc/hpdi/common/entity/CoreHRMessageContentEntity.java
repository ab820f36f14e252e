/*
 * Holds the identifiers, bill data, effective time and flow details of one received change record
 * as mutable properties, and exposes them as a name-keyed map through toMap, which toString also
 * uses. Every property is boxed, so each one may be null when the message did not carry it.
 */
package kd.swc.hpdi.common.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One change record of a message received from the HR message centre. The field names are data:
 * sub-API settings read them by name (fieldsource) and the extension sees them as map keys.
 */
public class CoreHRMessageContentEntity {

    private Long personId;

    private Long personVId;

    private Long employeeId;

    private Long employeeVId;

    private Long depempId;

    private Long depempVId;

    private Long comempId;

    private Long comempVId;

    private Long billId;

    private String billNo;

    private Date effectTime;

    private String flowType;

    /**
     * Boolean with three states: null when the message did not say, otherwise true or false;
     * unboxing it without a null check can throw.
     */
    private Boolean inbound;

    private Long recordId;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getPersonVId() {
        return personVId;
    }

    public void setPersonVId(Long personVId) {
        this.personVId = personVId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getEmployeeVId() {
        return employeeVId;
    }

    public void setEmployeeVId(Long employeeVId) {
        this.employeeVId = employeeVId;
    }

    public Long getDepempId() {
        return depempId;
    }

    public void setDepempId(Long depempId) {
        this.depempId = depempId;
    }

    public Long getDepempVId() {
        return depempVId;
    }

    public void setDepempVId(Long depempVId) {
        this.depempVId = depempVId;
    }

    public Long getComempId() {
        return comempId;
    }

    public void setComempId(Long comempId) {
        this.comempId = comempId;
    }

    public Long getComempVId() {
        return comempVId;
    }

    public void setComempVId(Long comempVId) {
        this.comempVId = comempVId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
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

    public Boolean getInbound() {
        return inbound;
    }

    public void setInbound(Boolean inbound) {
        this.inbound = inbound;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    /**
     * The properties by their names.
     */
    public Map<String, Object> toMap() {
        // A fresh map on each call, so changes to it do not reach the entity; the values
        // themselves are shared, which matters for the mutable Date in effectTime. Capacity 32
        // with the default load factor of 0.75 resizes only past 24 entries, well above the 14 put
        // here.
        Map<String, Object> map = new LinkedHashMap<>(32);
        // Every key is put even when its value is null, so a consumer sees all fourteen keys, with
        // null marking absence. Each key is spelled exactly like its field, and settings look
        // properties up by that text, so renaming a field needs the key changed too.
        map.put("personId", personId);
        map.put("personVId", personVId);
        map.put("employeeId", employeeId);
        map.put("employeeVId", employeeVId);
        map.put("depempId", depempId);
        map.put("depempVId", depempVId);
        map.put("comempId", comempId);
        map.put("comempVId", comempVId);
        map.put("billId", billId);
        map.put("billNo", billNo);
        map.put("effectTime", effectTime);
        map.put("flowType", flowType);
        map.put("inbound", inbound);
        map.put("recordId", recordId);
        return map;
    }

    @Override
    public String toString() {
        // LinkedHashMap keeps insertion order, so the text lists properties in the order above,
        // e.g. CoreHRMessageContentEntity{personId=1, personVId=null, ...}.
        return "CoreHRMessageContentEntity" + toMap();
    }
}
