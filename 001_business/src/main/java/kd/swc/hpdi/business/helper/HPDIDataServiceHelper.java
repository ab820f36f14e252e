/*
 * Holds one shared SWCDataServiceHelper per entity key, each built once when the class loads, so
 * callers reach every business table through a static constant instead of creating their own
 * helper. The keys cover entities prefixed hpdi as well as ones prefixed hsbs, hrpi, bos, bd and
 * hsas, which this code reads alongside its own.
 */
package kd.swc.hpdi.business.helper;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/* 类描述：hpdi-数据存取，数据库读写各种业务表
 * 
 * */
public class HPDIDataServiceHelper {
	
	/**
	 * Each constant is bound to exactly one entity key at class load, so editing a key string here
	 * redirects every caller that uses that constant.
	 */
	public static final SWCDataServiceHelper HPDI_BIZDATABILL_HELPER = new SWCDataServiceHelper("hpdi_bizdatabill");
	public static final SWCDataServiceHelper HPDI_BIZDATABILLENT_HELPER = new SWCDataServiceHelper("hpdi_bizdatabillent");
	public static final SWCDataServiceHelper HPDI_BIZDATA_HELPER = new SWCDataServiceHelper("hpdi_bizdata");
	public static final SWCDataServiceHelper HPDI_BIZDATARELATION_HELPER = new SWCDataServiceHelper("hpdi_bizdatarelation");
	public static final SWCDataServiceHelper HPDI_BIZDATAOPERATEHIS_HELPER = new SWCDataServiceHelper("hpdi_bizdataoperatehis");
	public static final SWCDataServiceHelper HPDI_BIZDATAERRORLOG_HELPER = new SWCDataServiceHelper("hpdi_bizdataerrorlog");
    public static final SWCDataServiceHelper HPDI_MSGRECEIVE_HELPER = new SWCDataServiceHelper("hpdi_msgreceive");
	public static final SWCDataServiceHelper HPDI_BIZDATABILLQUERY_HELPER = new SWCDataServiceHelper("hpdi_bizdatabillquery");
	/**
	 * From here down the keys point at entities outside the hpdi prefix, such as business items,
	 * item groups, period types and frequencies.
	 */
	public static final SWCDataServiceHelper HSBS_BIZDATAOBJRULE_HELPER = new SWCDataServiceHelper("hsbs_bizdataobjrule");
	public static final SWCDataServiceHelper HSBS_BIZITEM_HELPER = new SWCDataServiceHelper("hsbs_bizitem");
	public static final SWCDataServiceHelper HSBS_BIZITEMGROUP_HELPER = new SWCDataServiceHelper("hsbs_bizitemgroup");
	public static final SWCDataServiceHelper HSBS_CALPERIODTYPE_HELPER = new SWCDataServiceHelper("hsbs_calperiodtype");
	public static final SWCDataServiceHelper HSBS_CALFREQUENCY_HELPER = new SWCDataServiceHelper("hsbs_calfrequency");
	public static final SWCDataServiceHelper HRPI_EMPPOSORGREL_HELPER = new SWCDataServiceHelper("hrpi_empposorgrel");
	public static final SWCDataServiceHelper BOS_IMPORTTEMPLATE_HELPER = new SWCDataServiceHelper("bos_importtemplate");
    public static final SWCDataServiceHelper BOS_USER_HELPER= new SWCDataServiceHelper("bos_user");
    public static final SWCDataServiceHelper BD_CURRENCY_HELPER = new SWCDataServiceHelper("bd_currency");
    public static final SWCDataServiceHelper HPDI_BIZDATARECORD_HELPER = new SWCDataServiceHelper("hpdi_bizdatarecord");
    public static final SWCDataServiceHelper HPDI_BIZDATAOPERATELOG_HELPER = new SWCDataServiceHelper("hpdi_bizdataoperatelog");
    /**
     * Being public static final, these helpers are shared by all callers for the whole life of the
     * class.
     */
    public static final SWCDataServiceHelper HSAS_SALARYFILE_HELPER = new SWCDataServiceHelper("hsas_salaryfile");
}
