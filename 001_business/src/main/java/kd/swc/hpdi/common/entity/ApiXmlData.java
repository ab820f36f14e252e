/*
 * Carries the descriptive data of one micro-service API and its input and output parameters as
 * plain mutable properties, with no logic beyond get and set. Every field starts as null and
 * nothing is checked on set, so a reader must handle any property being absent.
 */
package kd.swc.hpdi.common.entity;

import java.util.List;

/**
 * A micro-service API as described in its XML: main data and its parameters.
 */
public class ApiXmlData {

    /**
     * Boxed Long, so an API with no stored id reads back as null rather than 0.
     */
    private Long id;

    private String apiType;

    private String bizCloudId;

    private String bizAppId;

    private String number;

    private String key;

    private String name;

    private String description;

    private String service;

    private String method;

    private String isvId;

    /**
     * The parameter text and the parameter lists are held independently: setting inputParamStr
     * does not fill inputParams, nor the other way round, so whoever fills one must fill the other
     * when both are read. The same holds for outputParamStr and outputParams.
     */
    private String inputParamStr;

    private String outputParamStr;

    private List<ApiXmlParam> inputParams;

    private List<ApiXmlParam> outputParams;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public String getBizCloudId() {
        return bizCloudId;
    }

    public void setBizCloudId(String bizCloudId) {
        this.bizCloudId = bizCloudId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getIsvId() {
        return isvId;
    }

    public void setIsvId(String isvId) {
        this.isvId = isvId;
    }

    public String getInputParamStr() {
        return inputParamStr;
    }

    public void setInputParamStr(String inputParamStr) {
        this.inputParamStr = inputParamStr;
    }

    public String getOutputParamStr() {
        return outputParamStr;
    }

    public void setOutputParamStr(String outputParamStr) {
        this.outputParamStr = outputParamStr;
    }

    public List<ApiXmlParam> getInputParams() {
        return inputParams;
    }

    /**
     * The list passed in is stored as it is and the getter returns that same list, so changes the
     * caller makes to it afterwards are visible through this object.
     */
    public void setInputParams(List<ApiXmlParam> inputParams) {
        this.inputParams = inputParams;
    }

    public List<ApiXmlParam> getOutputParams() {
        return outputParams;
    }

    public void setOutputParams(List<ApiXmlParam> outputParams) {
        this.outputParams = outputParams;
    }
}
