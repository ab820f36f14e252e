package kd.swc.hpdi.common.constants;

/**
 * Constants of business data.
 */
public interface BizDataConstants {

    /**
     * Id of the app's salary parameter set (controltypegroup, collamanagerole).
     */
    long CFG_ID = 1886397164888897536L;
}
