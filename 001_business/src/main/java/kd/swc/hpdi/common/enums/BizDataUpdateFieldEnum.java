/*
 * Each kind of changed field has a code string from "1" to "3" and a Chinese description. Compare
 * or persist values through getCode, not through the ordinal or the constant name.
 */
package kd.swc.hpdi.common.enums;

/**
 * Field changed by a business data operation (hpdi_bizdataoperatelog.updatefield).
 */
public enum BizDataUpdateFieldEnum {

    FIELD_BIZDATASTATUS("1", "业务数据状态"),
    FIELD_EXPIRYDATE("2", "失效日期"),
    FIELD_SALARYFILE("3", "薪资档案");

    private final String code;

    private final String desc;

    BizDataUpdateFieldEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
