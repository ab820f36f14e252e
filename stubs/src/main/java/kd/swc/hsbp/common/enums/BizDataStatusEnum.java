// Stand-in for the maker's business-data status codes (bizdatastatus, enttranssalarystatus, bill datastatus).
package kd.swc.hsbp.common.enums;

public enum BizDataStatusEnum {
    TO_BE_PUSH_SALARY("1", "待推送"),
    PUSHING_SALARY("2", "推送中"),
    PUSHED_SALARY("3", "已推送"),
    PUSHED_SALARY_FAIL("4", "推送失败"),
    DISABLED("5", "已废弃"),
    SALARY_REJECT("6", "薪资核算驳回"),
    WITHDRAWN("7", "已撤回"),
    HSAS_DISABLED("8", "薪资核算已废弃"),
    ALL_PRESENT("A", "全部生成"),
    PART_PRESENT("B", "部分生成"),
    ALL_FAILED_PRESENT("C", "全部生成失败");

    private final String code;
    private final String desc;

    BizDataStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static String getDesc(String code) {
        for (BizDataStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e.desc;
            }
        }
        return null;
    }
}
