package kd.swc.hpdi.common.constants;

/**
 * Type of business data (billtype).
 */
public enum BillTypeEnum {

    ADD("1", "新增"),
    UPDATE_EXPIRY_DATE("2", "更新失效日期");

    private final String code;

    private final String desc;

    BillTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Text of a stored code; "" for a null or unknown code.
     */
    public static String getDesc(String code) {
        for (BillTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }
}
