/*
 * Binds the shared verify bill handling to app code "hcsi" and form "hpdi_sinsurverbill".
 */
package kd.swc.hpdi.business.verify.listener;

public class SinSurVerifyBillListener extends BaseVerifyBillListener {
    @Override
    String getVerifyApp() {
        return "hcsi";
    }

    @Override
    public String getBillFormId() {
        return "hpdi_sinsurverbill";
    }
}
