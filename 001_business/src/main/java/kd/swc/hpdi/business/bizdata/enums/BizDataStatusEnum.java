package kd.swc.hpdi.business.bizdata.enums;

/**
 * Submit status of a business data bill (hpdi_bizdatabill.datastatus), set once the bill's
 * entries have been submitted.
 */
public enum BizDataStatusEnum {

    ALL_PRESENT("1", "全部提报成功"),
    ALL_FAILED_PRESENT("2", "全部提报失败"),
    PART_PRESENT("3", "部分提报成功");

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
}
