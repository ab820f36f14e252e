// Stand-in for the maker's verify-bill constants: ids of the preset person-data APIs.
package kd.swc.hsbp.common.constants;

public class VerifyBillConstants {

    public static final Long DEPEMP_API_NUMBER = 1010L;

    public static final Long PERSON_API_NUMBER = 1020L;

    public static final Long EMP_POS_REL_API_NUMBER = 1030L;
}
