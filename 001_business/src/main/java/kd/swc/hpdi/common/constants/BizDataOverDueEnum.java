package kd.swc.hpdi.common.constants;

/**
 * Overdue mark of business data (overdue); blank means not overdue.
 */
public enum BizDataOverDueEnum {

    A("A", "超出时间窗口提报"),
    B("B", "早于时间窗口推送"),
    C("C", "超出时间窗口推送");

    private final String code;

    private final String desc;

    BizDataOverDueEnum(String code, String desc) {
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
        for (BizDataOverDueEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }
}
