package kd.swc.hpdi.business.bizdata.filter;

/**
 * Rejects update-type business data (hpdi_bizdata, billtype "2") whose new expiry date is not
 * later than the end of the salary period that already calculated the original data. The check
 * is the one of UEDSalaryPeriodFilter, on the data's own expiry date.
 */
public class BizDataCaledFilter extends UEDSalaryPeriodFilter {

    @Override
    protected String getExpiryDateKey() {
        return "expirydate";
    }
}
