package kd.swc.hpdi.common.constants;

/**
 * Constants of business data bills; entity keys are held by HPDIDataServiceHelper.
 */
public interface BizDataBillConstants {
}
