// Stand-in for the host platform's application log service: entries go to the log (standard error).
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(LogServiceHelper.class);

    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo log : logs) {
            LOGGER.info("app log " + log);
        }
    }
}
