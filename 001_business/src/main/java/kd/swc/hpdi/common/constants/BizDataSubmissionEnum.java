package kd.swc.hpdi.common.constants;

/**
 * How business data was submitted (submission).
 */
public enum BizDataSubmissionEnum {

    BILL("1", "异动批次提报"),
    SERVICE("2", "服务接口提报");

    private final String code;

    private final String desc;

    BizDataSubmissionEnum(String code, String desc) {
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
        for (BizDataSubmissionEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }
}
