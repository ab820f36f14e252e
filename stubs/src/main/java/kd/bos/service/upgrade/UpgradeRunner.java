// Stand-in for the host platform's upgrade step: after the SQL scripts it calls each registered upgrade service.
package kd.bos.service.upgrade;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;

/**
 * The services come from the project's metadata file hpdi-upgrades.properties (`<name>=<class>`), called
 * in file order. A service that throws gets a failed result with the exception's message; one that
 * returns null has nothing to report and counts as done.
 */
public class UpgradeRunner {

    private static final Log LOGGER = LogFactory.getLog(UpgradeRunner.class);

    public static Map<String, UpgradeResult> run(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, UpgradeResult> results = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : ServiceFactory.loadMetadata("hpdi-upgrades.properties").entrySet()) {
            UpgradeResult result;
            try {
                IUpgradeService service = (IUpgradeService) Class.forName(entry.getValue()).newInstance();
                result = service.afterExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName);
                if (result == null) {
                    result = new UpgradeResult();
                    result.setSuccess(true);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create upgrade service " + entry.getValue(), e);
            } catch (RuntimeException e) {
                LOGGER.error("upgrade service " + entry.getKey() + " failed", e);
                result = new UpgradeResult();
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
            }
            results.put(entry.getKey(), result);
        }
        return results;
    }
}
