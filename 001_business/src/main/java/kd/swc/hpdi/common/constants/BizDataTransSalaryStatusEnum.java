package kd.swc.hpdi.common.constants;

/**
 * Push status of a business data bill (transsalarystatus), summed up from its entries.
 */
public enum BizDataTransSalaryStatusEnum {

    ALL_TO_BE_PUSH("A", "全部待推送"),
    ALL_PUSHED("B", "全部已推送"),
    ALL_PUSHED_FAIL("C", "全部推送失败"),
    ALL_ABANDON("D", "全部已废弃"),
    ALL_HSAS_REJECT("E", "全部薪资核算驳回"),
    ALL_ROLLBACK("F", "全部已撤回"),
    ALL_HSAS_ABANDON("G", "全部薪资核算废弃"),
    SUB_TO_BE_PUSH("H", "部分待推送"),
    SUB_PUSHED_FAIL("I", "部分推送失败"),
    SUB_HSAS_REJECT("J", "部分薪资核算驳回"),
    SUB_ROLLBACK("K", "部分已撤回"),
    SUB_ABANDON("L", "部分已废弃"),
    SUB_HSAS_ABANDON("M", "部分薪资核算废弃");

    private final String code;

    private final String desc;

    BizDataTransSalaryStatusEnum(String code, String desc) {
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
        for (BizDataTransSalaryStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }
}
