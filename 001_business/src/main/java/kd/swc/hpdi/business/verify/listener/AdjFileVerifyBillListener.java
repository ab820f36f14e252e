/*
 * Binds the shared verify bill handling to app code "hcdm" and form "hpdi_adjverbill".
 */
package kd.swc.hpdi.business.verify.listener;

public class AdjFileVerifyBillListener extends BaseVerifyBillListener {

    @Override
    String getVerifyApp() {
        return "hcdm";
    }

    @Override
    public String getBillFormId() {
        return "hpdi_adjverbill";
    }
}
