// Stand-in for the maker's item data-type codes (bizitem.datatype.number).
package kd.swc.hsbp.business.datagrade.enums;

public enum DataGradeValueTypeEnum {
    DECIMAL("1010_S"),
    AMOUNT("1020_S"),
    TEXT("1030_S"),
    INTEGER("1040_S"),
    DATE("1050_S");

    private final String code;

    DataGradeValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
