// Stand-in for the maker's tax-cloud service: whether tax calculation is enabled for a country, read from the store.
package kd.swc.hsbp.business.taxservice;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaxCalServiceHelper {

    /** One row per country whose tax calculation is switched on: country, enable. */
    public static final String ENTITY = "itc_taxcalenable";

    public static boolean getTaxCalEnableStatusByCountryId(long countryId) {
        return new SWCDataServiceHelper(ENTITY).isExists(new QFilter[] {new QFilter("country", "=", countryId),
            new QFilter("enable", "=", "1")});
    }
}
