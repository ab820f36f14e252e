// Stand-in for the host platform's upgrade hook, called after an upgrade's SQL script has run.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
