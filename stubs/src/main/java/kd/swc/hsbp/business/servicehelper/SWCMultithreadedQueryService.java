// Stand-in for the maker's batched query service: the ids are read first, then the rows in batches on a pool.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

public class SWCMultithreadedQueryService {

    private static final SWCMultithreadedQueryService INSTANCE = new SWCMultithreadedQueryService();

    public static SWCMultithreadedQueryService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getData(String entityName, String fields, QFilter[] filters, String orderBy, int batchSize)
        throws InterruptedException {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        DynamicObject[] idRows = helper.query("id", filters, orderBy);
        List<Object> ids = new ArrayList<>(idRows.length);
        for (DynamicObject row : idRows) {
            ids.add(row.getPkValue());
        }
        int size = batchSize <= 0 ? Math.max(ids.size(), 1) : batchSize;
        ExecutorService pool = SWCThreadPoolFactory.getCommonAsyncThreadpool();
        List<Future<DynamicObject[]>> batches = new ArrayList<>();
        for (int from = 0; from < ids.size(); from += size) {
            List<Object> batch = new ArrayList<>(ids.subList(from, Math.min(from + size, ids.size())));
            batches.add(pool.submit(() -> helper.query(fields, new QFilter[] {new QFilter("id", "in", batch)}, orderBy)));
        }
        List<DynamicObject> result = new ArrayList<>(ids.size());
        try {
            for (Future<DynamicObject[]> batch : batches) {
                result.addAll(Arrays.asList(batch.get()));
            }
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
        return result.toArray(new DynamicObject[0]);
    }
}
