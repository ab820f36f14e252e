/*
 * Adds missing zh_CN rows to the multi-language tables of two API detail tables in the hpdi
 * database. For T_HPDI_SUBAPISETOTDETAIL and for T_HPDI_SUBAPISETINDETAIL, a left join finds the
 * detail rows that have no zh_CN row in the matching _L table. Each such detail's field name is
 * copied into a new row with a generated FPKID, and the new rows are inserted in one batch. The
 * two passes run one after the other, and the hook then returns the interface's default result.
 */
package kd.swc.hpdi.mservice.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * 为缺少 zh_CN 多语言记录的入参、出参对外API配置明细补充多语言数据
 */


public class SubApiMutiLangUpdateService implements IUpgradeService {

	private static final Log LOGGER = LogFactory.getLog(SubApiMutiLangUpdateService.class);

	//出参
	private static final String QUERY_OUT_SQL = "SELECT T.FDETAILID ,T.FAPIFIELDNAME  FROM  T_HPDI_SUBAPISETOTDETAIL T  LEFT JOIN T_HPDI_SUBAPISETOTDETAIL_L L ON T.FDETAILID = L.FDETAILID AND L.FLOCALEID  = 'zh_CN'  WHERE L.FPKID IS NULL";
	private static final String UPDATE_OUT_SQL = "INSERT INTO T_HPDI_SUBAPISETOTDETAIL_L(FPKID, FDETAILID, FLOCALEID, FAPIFIELDNAME) VALUES(?,?,?,?);";
	//入参
	private static final String QUERY_IN_SQL = "SELECT T.FDETAILID ,T.FFIELDNAME  FROM  T_HPDI_SUBAPISETINDETAIL T  LEFT JOIN T_HPDI_SUBAPISETINDETAIL_L L ON T.FDETAILID = L.FDETAILID AND L.FLOCALEID  = 'zh_CN'  WHERE L.FPKID IS NULL";
	private static final String UPDATE_IN_SQL = "INSERT INTO T_HPDI_SUBAPISETINDETAIL_L(FPKID, FDETAILID, FLOCALEID, FFIELDNAME) VALUES(?,?,?,?);";






	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// An exception in the first pass propagates, so the second pass does not run.
		updateInDetail();
		updateOutDetail();
		return IUpgradeService.super.afterExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName);
	}

	/**
	 * Handles the output-parameter tables: it reads with QUERY_OUT_SQL and inserts with
	 * UPDATE_OUT_SQL.
	 */
	private void updateInDetail() {
		List<Object[]> result=new ArrayList<>(10);
		try (DataSet dateSet = SWCDbUtil.queryDataSet("querySubApiMutiLangOut", DBRoute.of("hpdi"), QUERY_OUT_SQL)) {
			while (dateSet.hasNext()) {
				Row row = dateSet.next();
				Long detailId = row.getLong("FDETAILID");
				String apiFieldName = row.getString("FAPIFIELDNAME");
				// Slot 0 stays null until the ids are generated, because the row count is known
				// only after the whole result set has been read.
				result.add(new Object[]{null, detailId, "zh_CN", apiFieldName});
			}
		}
		if(CollectionUtils.isEmpty(result)){
			return ;
		}
		// Ids are generated in one call sized to the result, and ids[i] becomes the FPKID of row
		// i.
		String[] ids = DB.genStringIds("T_HPDI_SUBAPISETOTDETAIL_L", result.size());
		for (int i = 0; i < result.size(); i++) {
			result.get(i)[0]= ids[i];
		}

		SWCDbUtil.executeBatch(DBRoute.of("hpdi"), UPDATE_OUT_SQL, result);
	}


	/**
	 * Handles the input-parameter tables with QUERY_IN_SQL and UPDATE_IN_SQL, following the same
	 * steps as updateInDetail.
	 */
	private void updateOutDetail() {
		List<Object[]> result=new ArrayList<>(10);
		try (DataSet dateSet = SWCDbUtil.queryDataSet("querySubApiMutiLangIn", DBRoute.of("hpdi"), QUERY_IN_SQL)) {
			while (dateSet.hasNext()) {
				Row row = dateSet.next();
				Long detailId = row.getLong("FDETAILID");
				String apiFieldName = row.getString("FFIELDNAME");
				result.add(new Object[]{null, detailId, "zh_CN", apiFieldName});
			}
		}
		if(CollectionUtils.isEmpty(result)){
			return ;
		}
		String[] ids = DB.genStringIds("T_HPDI_SUBAPISETINDETAIL_L", result.size());
		for (int i = 0; i < result.size(); i++) {
			result.get(i)[0]= ids[i];
		}
		SWCDbUtil.executeBatch(DBRoute.of("hpdi"), UPDATE_IN_SQL, result);
	}


}
