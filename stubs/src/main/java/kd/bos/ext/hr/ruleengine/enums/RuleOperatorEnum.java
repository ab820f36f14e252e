// Stand-in for the rule designer's comparison operators: code and display name ("..." stands for the value).
package kd.bos.ext.hr.ruleengine.enums;

public enum RuleOperatorEnum {
    EQUALS("==", "等于"),
    NOT_EQUALS("!=", "不等于"),
    GREATER(">", "大于"),
    GREATER_EQUALS(">=", "大于等于"),
    LESS("<", "小于"),
    LESS_EQUALS("<=", "小于等于"),
    IN("in", "在...之中"),
    NOT_IN("not in", "不在...之中"),
    LIKE("like", "包含"),
    NOT_LIKE("not like", "不包含"),
    IS_NULL("is null", "为空"),
    IS_NOT_NULL("is not null", "不为空");

    private final String code;

    private final String name;

    RuleOperatorEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static RuleOperatorEnum getEnum(String code) {
        for (RuleOperatorEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
