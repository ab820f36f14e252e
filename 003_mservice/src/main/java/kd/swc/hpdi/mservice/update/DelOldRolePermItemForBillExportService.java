/*
 * Removes role-permission detail rows in the sys database that pair entity type hpdi_bizdatabill
 * with permission item 4730fc9f000004ae. The upgrade hook calls delOriginExport, which first reads
 * every matching FENTRYID into a list and then deletes those rows by entry id in chunks of at most
 * 500, one DELETE statement per chunk. Nothing is deleted when the query finds no rows.
 */
package kd.swc.hpdi.mservice.update;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * 删除【hpdi_bizdatabill】上旧权限项 FPERMITEMID='4730fc9f000004ae' 的角色权限明细记录
 */
public class DelOldRolePermItemForBillExportService implements IUpgradeService {

    private final static Log LOGGER = LogFactory.getLog(DelOldRolePermItemForBillExportService.class);
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        LOGGER.info("DelOldRolePermItemForBillExportService begin...");
        delOriginExport();
        LOGGER.info("DelOldRolePermItemForBillExportService end...");
        // Returns null in place of an UpgradeResult object.
        return null;
    }

    private void delOriginExport() {
        DataSet dataSet = null;
        String querySql = "select fentryid from t_perm_rolepermdetial where fentitytypeid = 'hpdi_bizdatabill' and fpermitemid = '4730fc9f000004ae'";
        List<String> entryIds = new ArrayList<>();
        // A query failure is logged, not rethrown, so the method goes on with whatever ids were
        // read before the failure, possibly none.
        try{
            dataSet=SWCDbUtil. queryDataSet("DelOldRolePermItem.delOriginExport", DBRoute.of("sys"), querySql ,null);
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                entryIds.add(row.getString("fentryid"));
            }
        }catch (Exception e){
            LOGGER.error("error: ", e);
        }finally {
            // dataSet stays null if queryDataSet threw, which is why it is checked before closing.
            if (null != dataSet) {
                dataSet.close();
            }
        }
        if (CollectionUtils.isEmpty(entryIds)){
            return;
        }
        // Chunking bounds each IN list; for example, 1200 ids give sublists of 500, 500 and 200,
        // so three DELETE statements run.
        List<List<String>> partitionList = Lists.partition(entryIds, 500);
        String deleteSqlModel = "DELETE FROM t_perm_rolepermdetial WHERE FENTRYID in ({0})";
        for (List<String> subList : partitionList) {
            StringBuilder sb = new StringBuilder();
            // Joins the ids as quoted values, for example 'a','b'; the comma is written before
            // every id except the first.
            for (String entryId : subList) {
                if (sb.length() > 0){
                    sb.append(',');
                }
                sb.append('\'');
                sb.append(entryId);
                sb.append('\'');
            }
            // MessageFormat puts the joined list in place of {0}, giving one complete DELETE
            // statement per chunk.
            String deleteSql = MessageFormat.format(deleteSqlModel, new Object[]{sb.toString()});
            LOGGER.info("wait execute deletesql is: {}", deleteSql);
            SWCDbUtil.execute(DBRoute.of("sys"), deleteSql);
        }
    }
}
