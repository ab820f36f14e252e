/*
 * Binds the shared verify bill handling to app code "itc" and form "hpdi_taxverbill".
 */
package kd.swc.hpdi.business.verify.listener;

public class TaxVerifyBillListener extends BaseVerifyBillListener {
    @Override
    String getVerifyApp() {
        return "itc";
    }

    @Override
    public String getBillFormId() {
        return "hpdi_taxverbill";
    }
}
