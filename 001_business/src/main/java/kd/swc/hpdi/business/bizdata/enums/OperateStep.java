package kd.swc.hpdi.business.bizdata.enums;

/**
 * Stage at which a business data error was logged (hpdi_bizdataerrorlog.operatestage).
 */
public enum OperateStep {

    SUBMIT("1", "提报"),
    AUTO_TRANS_SALARY("2", "自动推送算薪"),
    HAND_TRANS_SALARYA("3", "手动推送算薪");

    private final String code;

    private final String desc;

    OperateStep(String code, String desc) {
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
