/*
 * Holds the descriptive values of one API parameter, every one as text and null until set; the
 * class converts and checks nothing.
 */
package kd.swc.hpdi.common.entity;

/**
 * One parameter of a micro-service API, as described in the API's XML.
 */
public class ApiXmlParam {

    /**
     * entityName, entityNumber and baseEntityName are separate values; setting one leaves the
     * others as they were.
     */
    private String entityName;

    private String entityNumber;

    private String entityType;

    private String key;

    private String name;

    /**
     * Free text as well; no set of allowed types is enforced here.
     */
    private String type;

    /**
     * Kept as text, not a boolean: whatever form the XML gives is stored unchanged, so a reader
     * decides which text counts as enabled.
     */
    private String enable;

    /**
     * queryField, queryFieldName and queryFieldRelEntity are set one by one, and the class does
     * not check that they agree or that all three are present.
     */
    private String queryField;

    private String queryFieldName;

    private String queryFieldRelEntity;

    private String baseEntityName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getQueryField() {
        return queryField;
    }

    public void setQueryField(String queryField) {
        this.queryField = queryField;
    }

    public String getQueryFieldName() {
        return queryFieldName;
    }

    public void setQueryFieldName(String queryFieldName) {
        this.queryFieldName = queryFieldName;
    }

    public String getQueryFieldRelEntity() {
        return queryFieldRelEntity;
    }

    public void setQueryFieldRelEntity(String queryFieldRelEntity) {
        this.queryFieldRelEntity = queryFieldRelEntity;
    }

    public String getBaseEntityName() {
        return baseEntityName;
    }

    public void setBaseEntityName(String baseEntityName) {
        this.baseEntityName = baseEntityName;
    }
}
