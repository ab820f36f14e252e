/*
 * Copies collaboration-rule payroll data from tables on the swc route into matching tables on the
 * hpdi route, one source and target pair per table: header, entries, localized names, field-rule
 * details, field-map details, field-map objects, use-org rows, usage registration and exceptions.
 * Each pair selects and inserts the same column list, except the field-rule detail pair, whose
 * rows pass through a mapping function that copies fpolicyid into ffieldruleid. All pairs are
 * queued on a single DataSyncHelper builder and run by one execute call, and update simply
 * delegates to that.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.db.DBRoute;

public class PayRollCollaRuleUpdateHelper {

    /**
     * Source route for every select below; the target route is the hpdi one on the next line.
     */
    private static final DBRoute ROUTE_SWC = DBRoute.of("swc");
    private static final DBRoute ROUTE_HPDI = DBRoute.of("hpdi");

    /**
     * Header column list used for both the select on t_hsas_payrollactg and the insert into
     * t_hpdi_collarulesal, so any column added here must exist in both tables.
     */
    private static final String PAYROLLACT_FILEDS = "fid, fnumber, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fenable, fstatus, fdisablerid, fdisabledate, findex, "
            + "fissyspreset, fmasterid, forgid, fuseorgid, fcreateorgid, fctrlstrategy, fpayrollactgtplid, fmsgsubscriberid, fname, fsimplename, fdescription, fsourcedataid, fbitindex, fsourcebitindex, "
            + "fsceneid, fpolicyid, fismodify, fboid, fiscurrentversion, fdatastatus, fsourcevid, fhisversion, fchangedescription, fversionsource";

    /**
     * Org-scoped rows have no single id, so their diff setting below uses fdataid together with
     * fuseorgid.
     */
    private static final String PAYROLLACT_FILEDS_U = "fdataid, fcreateorgid, fuseorgid";
    private static final String PAYROLLACT_FILEDS_L = "fid,fpkid,flocaleid,fsimplename,fdescription,fname";
    private static final String PAYROLLACT_FILEDS_ENT = "fentryid, fid, fseq, fpayrollactid, fexecuteseq, fruledesignid, fentryboid";
    /**
     * Includes fpolicyid, which is selected but left out of the target insert list; its value
     * reaches the target as ffieldruleid instead.
     */
    private static final String PAYROLLACT_FILEDS_FR_DETAIL = "fentryid, fdetailid, fseq, fpayrollactid, ftriggercollaid, fpolicyid, ffieldkey, fentryboid";
    private static final String PAYROLLACT_FILEDS_FM_DETAIL = "ffieldmapid,fdetailid,fentryboid,fentryid,fseq";
    private static final String PAYROLLACT_FILEDS_FM_OBJECT = "fbasedataid,fpkid,fdetailid";
    /**
     * Public, unlike the other column lists, so other code can reuse the usage-registration and
     * exception column lists.
     */
    public static final String PAYROLLACT_FIELDS_USEREG = "fuseorgid, fdataid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign, fassignorgid, fmasterid";
    public static final String PAYROLLACT_FIELDS_EXC = "fdataid, fnewdataid, fcreateorgid, fuseorgid";

    public void update() {
        initCollaRulePayRoll();
    }

    public void initCollaRulePayRoll() {
        // Each add pairs a source select with a target insert and passes the target key columns to
        // diffMode: one id column for the header, entry, locale, detail and object tables, and
        // fdataid with fuseorgid for the three org-scoped tables.
        DataSyncHelper.build().add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(PAYROLLACT_FILEDS).fromTable("t_hsas_payrollactg")
                        , new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields(PAYROLLACT_FILEDS).fromTable("t_hpdi_collarulesal").diffMode("fid"))
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(PAYROLLACT_FILEDS_ENT).fromTable("t_hsas_payrollactgent")
                        , new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields(PAYROLLACT_FILEDS_ENT).fromTable("t_hpdi_crsalent").diffMode("fentryid"))
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(PAYROLLACT_FILEDS_L).fromTable("t_hsas_payrollactg_L")
                        , new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields(PAYROLLACT_FILEDS_L).fromTable("t_hpdi_collarulesal_L").diffMode("fpkid"))
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(PAYROLLACT_FILEDS_FR_DETAIL).fromTable("t_hsas_actgfruledetail").afterQuery(collaRuleFieldRuleDetailMapFunction)
                        , new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields("fentryid, fdetailid, fseq, fpayrollactid, ftriggercollaid, ffieldkey, fentryboid, ffieldruleid").fromTable("t_hpdi_crsalfrdetail").diffMode("fdetailid"))
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(PAYROLLACT_FILEDS_FM_DETAIL).fromTable("t_hsas_actgfmapdetail")
                        , new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields(PAYROLLACT_FILEDS_FM_DETAIL).fromTable("t_hpdi_crsalfmdetail").diffMode("fdetailid"))
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(PAYROLLACT_FILEDS_FM_OBJECT).fromTable("t_hsas_actgfieldmapobj")
                        , new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields(PAYROLLACT_FILEDS_FM_OBJECT).fromTable("t_hpdi_crsalfmobj").diffMode("fpkid"))
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(PAYROLLACT_FILEDS_U).fromTable("t_hsas_payrollactg_U")
                        , new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields(PAYROLLACT_FILEDS_U).fromTable("t_hpdi_collarulesal_u").diffMode("fdataid, fuseorgid"))
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(PAYROLLACT_FIELDS_USEREG).fromTable("t_hsas_payrollactgusereg")
                        , new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields(PAYROLLACT_FIELDS_USEREG).fromTable("t_hpdi_collarulesalusereg").diffMode("fdataid, fuseorgid"))
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(PAYROLLACT_FIELDS_EXC).fromTable("t_hsas_payrollactgexc")
                        , new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields(PAYROLLACT_FIELDS_EXC).fromTable("t_hpdi_collarulesalexc").diffMode("fdataid, fuseorgid"))
                .execute();
    }
	/**
	 * Returns new row maps and leaves the queried maps unchanged, each a copy with ffieldruleid
	 * added. For example {fdetailid=5, fpolicyid=42} becomes {fdetailid=5, fpolicyid=42,
	 * ffieldruleid=42}.
	 */
	Function<List<Map<String, Object>>, List<Map<String, Object>>> collaRuleFieldRuleDetailMapFunction = dbMaps -> {
		List<Map<String, Object>> resultList = new ArrayList<>(10);
		for (Map<String, Object> map : dbMaps) {
			Map<String, Object> tempMap = new HashMap<>(map);
			// getOrDefault falls back to 0L only when the key is absent; a key present with a null
			// value is copied as null.
			tempMap.put("ffieldruleid", map.getOrDefault("fpolicyid",0L));
			resultList.add(tempMap);
		}
		return resultList;
	};
}
