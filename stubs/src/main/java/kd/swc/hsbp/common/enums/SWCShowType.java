// Stand-in for the maker's display types of item data types.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("text"),
    NUM("num"),
    DATE("date"),
    AMOUNT("amount");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
