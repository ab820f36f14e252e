/*
 * Runs as an upgrade step after SQL scripts. Inside a required transaction it checks whether any
 * non-preset rule is marked default and, if so, clears the default flag on all system-preset
 * rules. On success the result is returned. Any failure marks the transaction for rollback and
 * rethrows as KDException, so the result's error fields are never returned.
 */
package kd.swc.hpdi.mservice.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * 
 * 存在非系统预置的默认业务数据规则时，取消系统预置规则的默认标识
 * 
 *
 */
public class BizDataRuleSysDataService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(BizDataRuleSysDataService.class);
    private static final String KEY_HPDI = "hpdi";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        LOGGER.info("BizDataRuleSysDataService is start");
        UpgradeResult result = new UpgradeResult();
        // The handle is closed in finally on both paths, after markRollback when the update
        // failed.
        TXHandle txHandle = TX.required();
        try {
            updateDefault();
            result.setSuccess(true);
            LOGGER.info("BizDataRuleSysDataService is success");
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            txHandle.markRollback();
            throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format(Locale.ROOT, "Error:%s", e.getMessage())});
        } finally {
            txHandle.close();
        }
    }

    private void updateDefault() {
        String sql = "select a.fid from T_HSBS_BIZDATAOBJRULE a where a.fissyspreset <> '1' and a.fdefault = '1'";
        List<Long> ids = new ArrayList<>(16);
        // The callback fills the outer list; the ids are used only to test whether any such rule
        // exists.
        SWCDbUtil.query(new DBRoute(KEY_HPDI), sql, new Object[0], rs -> {
            while (rs.next()) {
                ids.add(rs.getLong("fid"));
            }
            return ids;
        });
        if (!CollectionUtils.isEmpty(ids)) {
            String updateSql = "update T_HSBS_BIZDATAOBJRULE set fdefault = '0' where fissyspreset = ?";
            List<Object[]> params = new ArrayList<>(16);
            // One parameter row, so the batch runs the update once, covering every row whose
            // fissyspreset is '1'.
            params.add(new Object[] {"1"});
            SWCDbUtil.executeBatch(new DBRoute(KEY_HPDI), updateSql, params);
        }
    }
}
