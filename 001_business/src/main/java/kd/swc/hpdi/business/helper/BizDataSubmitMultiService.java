/*
 * Splits the entries of one bill into batches of 3000, packages each batch on the change-data
 * transfer thread pool, and merges the results into one map. The result holds the list "bizDatas"
 * and the collection "bizDataRecords". A shared CountDownLatch, counted down by each task, is
 * awaited for up to ten minutes before the futures are read. An error message reported by any
 * batch, or any other failure, is logged and rethrown as a RuntimeException.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

public class BizDataSubmitMultiService {

    protected final static Log logger = LogFactory.getLog(BizDataSubmitMultiService.class);

    /**
     * The holder class is initialised only on the first call, which the JVM does once and
     * thread-safely, so every caller shares one instance.
     */
    public static BizDataSubmitMultiService getInstance() {
        return BizDataSubmitMultiService.BizDataSubmitMultiServiceHolder.SERVICE;
    }

    /**
     * 对异动数据进行多线程组包
     */
    public Map<String, Object> packageBizData(List<DynamicObject> waitEntitys, DynamicObject bizDataBill) {
        int batchSize = 3000;
        // Example: 7000 entries give batches of 3000, 3000 and 1000, so the latch starts at 3 and
        // three tasks are submitted; an empty list gives no batches, a latch of 0 and an
        // immediately returned map with empty containers.
        List<List<DynamicObject>> waitEntitySplit = Lists.partition(waitEntitys, batchSize);
        // 创建任务执行结果
        CountDownLatch latch = new CountDownLatch(waitEntitySplit.size());
        List<Future<Map>> futureList = new ArrayList<>(waitEntitySplit.size());
        //异动组包
        for (int i = 0; i < waitEntitySplit.size(); i++) {
            BizDataSubmitMultiTask task = new BizDataSubmitMultiTask(waitEntitySplit.get(i), bizDataBill, latch);
            Future<Map> future = SWCThreadPoolFactory.getBizdataTransferThreadpool().submit(task);
            futureList.add(future);
        }
        // 异动批量数据
        List<DynamicObject> bizDatas = new ArrayList<>();
        // 异动批量数据记录
        DynamicObjectCollection bizDataRecords = new DynamicObjectCollection();
        Map<String, Object> bizDataMap = new HashMap<>(16);
        bizDataMap.put("bizDatas", bizDatas);
        bizDataMap.put("bizDataRecords", bizDataRecords);
        try {
            // 等待线程执行完成
            boolean flag = latch.await(10, TimeUnit.MINUTES);
            // On timeout the call fails with an exception. Tasks still running are not
            // cancelled.
            if(!flag){
                throw new Exception("BizDataSubmitMultiTask did not finish within 10 minutes");
            }
            // 获取异动数据
            for (Future<Map> future : futureList) {
                // Futures are read in submission order, so merged data follows the order of the
                // input batches; get() does not block long here because every task has already
                // counted down.
                Map bizDataMapBatch = future.get();
                Object errormsg = bizDataMapBatch.get("errormsg");
                if (errormsg != null) {
                    // The first batch that reports "errormsg" aborts the merge, and data already
                    // appended from earlier batches is discarded with the exception.
                    throw new Exception(String.valueOf(errormsg));
                }
                bizDatas.addAll((Collection<? extends DynamicObject>) bizDataMapBatch.get("bizDatas"));
                bizDataRecords.addAll((Collection<? extends DynamicObject>) bizDataMapBatch.get("bizDataRecords"));
            }
            return bizDataMap;
        } catch (Exception e) {

            logger.error(e);
            throw new RuntimeException("Failed to exec BizDataSubmitMultiTask ", e);
        }
    }

    /**
     * 单例 inner class
     */
    private static class BizDataSubmitMultiServiceHolder {
        private final static BizDataSubmitMultiService SERVICE = new BizDataSubmitMultiService();
    }
}
