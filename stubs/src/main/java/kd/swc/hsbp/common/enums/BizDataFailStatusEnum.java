// Stand-in for the maker's error codes of the business-data import and update APIs.
package kd.swc.hsbp.common.enums;

public enum BizDataFailStatusEnum {
    FAILSTATUS_0("0", "处理失败"),
    FAILSTATUS_1010("1010", "业务数据编码重复"),
    FAILSTATUS_1032("1032", "未匹配到薪资档案"),
    FAILSTATUS_1033("1033", "匹配到多个薪资档案"),
    FAILSTATUS_1088("1088", "非金额类型项目不能录入币别"),
    FAILSTATUS_1090("1090", "值超过项目数据长度"),
    FAILSTATUS_1091("1091", "值不是有效的数字或日期"),
    FAILSTATUS_1092("1092", "数值超出最小值/最大值范围"),
    FAILSTATUS_1093("1093", "日期早于允许的最早日期"),
    FAILSTATUS_1094("1094", "金额类型项目未录入币别"),
    FAILSTATUS_1095("1095", "币别不允许用于该项目"),
    FAILSTATUS_1096("1096", "小数位数超过项目精度"),
    FAILSTATUS_1097("1097", "小数位数超过币别精度"),
    FAILSTATUS_4000("4000", "批次号为空"),
    FAILSTATUS_4001("4001", "业务项目组为空"),
    FAILSTATUS_4002("4002", "期间为空"),
    FAILSTATUS_4003("4003", "任职经历为空"),
    FAILSTATUS_4004("4004", "业务项目为空"),
    FAILSTATUS_4005("4005", "生效日期为空"),
    FAILSTATUS_4006("4006", "值为空"),
    FAILSTATUS_4007("4007", "业务数据编码为空"),
    FAILSTATUS_4101("4101", "批次号已存在"),
    FAILSTATUS_4102("4102", "值长度超过255"),
    FAILSTATUS_4103("4103", "期间或期间类型不存在"),
    FAILSTATUS_4104("4104", "业务项目组不存在"),
    FAILSTATUS_4105("4105", "期间不属于项目组的期间类型"),
    FAILSTATUS_4106("4106", "任职经历没有唯一的任职关系"),
    FAILSTATUS_4107("4107", "引用的基础资料不存在"),
    FAILSTATUS_4108("4108", "日期值无法解析"),
    FAILSTATUS_4201("4201", "生效日期晚于失效日期"),
    FAILSTATUS_4202("4202", "生效日期不在期间范围内"),
    FAILSTATUS_4203("4203", "业务项目不在项目组中"),
    FAILSTATUS_4204("4204", "业务项目未启用或未审核"),
    FAILSTATUS_4205("4205", "循环项目的生效日期须晚于最近一笔"),
    FAILSTATUS_4210("4210", "该人员下不存在此编码的业务数据"),
    FAILSTATUS_4211("4211", "工号为空"),
    FAILSTATUS_4212("4212", "任职经历为空"),
    FAILSTATUS_4213("4213", "任职经历不存在"),
    FAILSTATUS_4214("4214", "人员与任职经历不匹配"),
    FAILSTATUS_4215("4215", "业务数据状态不是待推送或推送失败"),
    FAILSTATUS_4216("4216", "请求中业务数据编码重复");

    private final String code;
    private final String desc;

    BizDataFailStatusEnum(String code, String desc) {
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
        for (BizDataFailStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e.desc;
            }
        }
        return null;
    }
}
