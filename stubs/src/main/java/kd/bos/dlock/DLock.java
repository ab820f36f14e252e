// Stand-in for the host platform's distributed lock: an in-process lock by key.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> OWNERS = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (OWNERS) {
            DLock owner = OWNERS.get(key);
            if (owner == null || owner == this) {
                OWNERS.put(key, this);
                return true;
            }
            return false;
        }
    }

    public boolean tryLock(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (OWNERS) {
            while (!tryLock()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    OWNERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void lock() {
        synchronized (OWNERS) {
            while (!tryLock()) {
                try {
                    OWNERS.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void unlock() {
        synchronized (OWNERS) {
            if (OWNERS.get(key) == this) {
                OWNERS.remove(key);
                OWNERS.notifyAll();
            }
        }
    }

    public static void forceUnlock(String[] keys) {
        synchronized (OWNERS) {
            for (String key : keys) {
                OWNERS.remove(key);
            }
            OWNERS.notifyAll();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
