package kd.swc.hpdi.business.bizdata.enums;

/**
 * Kind of a submit or push error. The code is stored in hpdi_bizdatabillent.submiterror and
 * selects the error-log counter, so every code is distinct.
 */
public enum PresentErrorEnum {

    OUT_INPUT_TIME("1", "超过输入次数"),
    NOT_IN_PERIOD("2", "不在时间窗口内"),
    NOT_PASS("3", "数据未审批通过"),
    NOT_MATCH_SALARY("4", "未匹配到薪资档案"),
    MATCH_MORE_SALARY("5", "匹配到多个"),
    OTHER("6", "其他"),
    TRANSALARY_NOT_IN_PERIOD("8", "推送算薪不在时间窗口内");

    private final String code;

    private final String desc;

    PresentErrorEnum(String code, String desc) {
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
