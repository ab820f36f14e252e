// Stand-in for the maker's shared thread pools: real daemon executors (same-thread when -Dstandin.threadpool.sync=true).
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Collections;
import java.util.Map;

public class SWCThreadPoolFactory {

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>(8);

    public static ExecutorService getBizdataSyncThreadpool() {
        return pool("bizdata-sync", 4);
    }

    public static ExecutorService getBizdataTransferThreadpool() {
        return pool("bizdata-transfer", 4);
    }

    public static ExecutorService getCommonAsyncThreadpool() {
        return pool("common-async", 4);
    }

    public static ExecutorService getTaskCenterCreateThreadPool() {
        return pool("taskcenter-create", 4);
    }

    public static ExecutorService getTaskCenterExecuteThreadPool() {
        return pool("taskcenter-execute", 4);
    }

    private static ExecutorService pool(String name, int size) {
        if (Boolean.getBoolean("standin.threadpool.sync")) {
            return new SameThreadExecutor();
        }
        return POOLS.computeIfAbsent(name, key -> Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, "swc-" + key);
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Runs each task on the calling thread. */
    private static class SameThreadExecutor extends AbstractExecutorService {

        private volatile boolean shutdown;

        @Override
        public void execute(Runnable command) {
            command.run();
        }

        @Override
        public void shutdown() {
            shutdown = true;
        }

        @Override
        public List<Runnable> shutdownNow() {
            shutdown = true;
            return Collections.emptyList();
        }

        @Override
        public boolean isShutdown() {
            return shutdown;
        }

        @Override
        public boolean isTerminated() {
            return shutdown;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }
    }
}
