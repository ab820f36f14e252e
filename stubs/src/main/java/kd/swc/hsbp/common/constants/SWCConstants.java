// Stand-in for the maker's salary-cloud constants: ids of the business-type base data.
package kd.swc.hsbp.common.constants;

public class SWCConstants {

    public static final Long BUSINESSTYPE_SAL = 107010L;

    public static final Long BUSINESSTYPE_CDM = 107020L;

    public static final Long BUSINESSTYPE_TAX = 107030L;

    public static final Long BUSINESSTYPE_CSI = 107050L;
}
