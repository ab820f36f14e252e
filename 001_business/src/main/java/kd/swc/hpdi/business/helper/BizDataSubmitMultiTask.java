/*
 * Packages one batch of entries with BizDataHelper.packageBizData on a pool thread and returns the
 * resulting map. A failure is logged and returned in the map under "errormsg" instead of being
 * thrown. The finally block counts down the shared latch on both paths, so the waiting service is
 * released even when packaging fails.
 */
package kd.swc.hpdi.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizDataSubmitMultiTask implements Callable<Map> {
    protected final static Log logger = LogFactory.getLog(BizDataSubmitMultiTask.class);
    // 异动数据
    private final List<DynamicObject> waitEntitys;
    private final DynamicObject bizDataBill;

    // 异动计数器
    private final CountDownLatch latch;
    public BizDataSubmitMultiTask(List<DynamicObject> waitEntitys, DynamicObject bizDataBill, CountDownLatch latch) {
        this.waitEntitys = waitEntitys;
        this.bizDataBill = bizDataBill;
        this.latch = latch;
    }
    @Override
    public Map call() throws Exception {
        // Pre-created so the catch block has a map to carry the error when packaging throws before
        // returning a result.
        Map<String, Object> bizDataMap = new HashMap<>(16);
        try {
            bizDataMap = BizDataHelper.packageBizData(waitEntitys, bizDataBill);
        } catch (Exception e) {
            logger.error(e);
            bizDataMap.put("errormsg", e.getMessage());
            return bizDataMap;
        }
        finally {
            latch.countDown();
        }
        return bizDataMap;
    }
}
