// Stand-in for the maker's business-data operation type codes (operatetype, optype).
package kd.swc.hsbp.common.enums;

public enum BizDataOperateEnum {
    OPERATE_ADD("5"),
    OPERATE_ROLLBACK_ADD("10"),
    OPERATE_UPDATE("20"),
    OPERATE_ROLLBACK_UPDATE("25"),
    OPERATE_TRANS_SALARYFILE("30"),
    OPERATE_ABANDON("35");

    private final String code;

    BizDataOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
