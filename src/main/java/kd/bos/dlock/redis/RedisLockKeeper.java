/*
 * Keeps Redis locks alive in the background. keep registers a lock in a weakly referenced entry,
 * and one daemon thread, started when the class loads, repeatedly touches every entry whose
 * interval (half the lock's expire time) has passed, then waits for the shortest interval
 * returned. unkeep only marks a lock, and the thread drops the matching entry on its next pass;
 * entries whose lock was garbage collected are dropped too. keep, and unkeep while fewer than 100
 * entries exist, wake the thread early through the shared TOUCH_LOCK monitor.
 */
package kd.bos.dlock.redis;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import kd.bos.util.DisCardUtil;

/**
 * touch是一个很耗时的操作，会访问redis。
 */
class RedisLockKeeper {

    /**
     * Half of 300000 ms, so 150000 ms; the wait used when touch returns no positive value, such as
     * -1 for an empty map.
     */
    private static final long DEFAULT_TOUCH_INTERVAL = touchInterval(300000L);
    /**
     * Only the keys are read. KeepObject keeps identity equality, so keeping the same lock twice
     * gives two entries.
     */
    private static final Map<KeepObject, Long> KEEP_MAP = new ConcurrentHashMap<>();
    /**
     * A skip-list set orders its elements, so RedisLocker instances must be mutually comparable to
     * be added here.
     */
    private static final Set<RedisLocker> UN_KEEP_SET = new ConcurrentSkipListSet<>();
    private static final Object TOUCH_LOCK = new Object();

    private static class KeepObject {
        private long lastTouchTS;
        private long expireTimeTS;
        private long touchIntervalTS;
        private WeakReference<RedisLocker> lockRef;

        private KeepObject(RedisLocker lock) {
            this.lockRef = new WeakReference<>(lock);
            expireTimeTS = lock.getExpireTime();
            lastTouchTS = System.currentTimeMillis();
            touchIntervalTS = touchInterval(expireTimeTS);
        }

        private RedisLocker getObject() {
            return lockRef.get();
        }

        /**
         * Returns the next wait: the full interval after a touch or when not yet due, or 1 ms when
         * the lock is gone or the touch failed, so the following pass soon removes the entry. With
         * an expire time of 30000 ms, a touch happens once 15000 ms have passed.
         */
        private long doTouch() {
            if (System.currentTimeMillis() - lastTouchTS >= touchIntervalTS) {
                RedisLocker dlock = lockRef.get();
                if (dlock == null) {
                    return 1;
                }
                if (!dlock.touchExpire()) {
                    // 异常 锁不存在锁id不同(如果是有竞争者互抢，在lua中有id判断，抢不到锁) 或 jedis不可用 => 清理
                    lockRef.clear();
                    return 1;
                }
                lastTouchTS = System.currentTimeMillis();
            }
            return touchIntervalTS;
        }
    }

    private static class KeeperThread extends Thread {
        private KeeperThread() {
            setDaemon(true);
            setName(RedisLockKeeper.class.getSimpleName());
        }

        @Override
        public void run() {
            while (true) {
                try {
                    long last = touch();
                    synchronized (TOUCH_LOCK) {
                        if (last > 0) {
                            TOUCH_LOCK.wait(last);
                        } else {
                            TOUCH_LOCK.wait(DEFAULT_TOUCH_INTERVAL);
                        }
                    }
                } catch (Exception e) {
                    DisCardUtil.discard();
                }
            }
        }
    }

    private static long touchInterval(long timeout) {
        return timeout / 2;
    }

    private static long touch() {
        long minTS = -1;
        // Iterates over a copy of the keys, so removals inside the loop don't affect the
        // iteration.
        for (KeepObject obj : new ArrayList<>(KEEP_MAP.keySet())) {
            RedisLocker lock = obj.getObject();
            // remove both tests and consumes the mark, so one unkeep drops only the first matching
            // entry met in this pass.
            if (lock == null || UN_KEEP_SET.remove(lock)) {
                KEEP_MAP.remove(obj);
            } else {
                try {
                    long ts = obj.doTouch();
                    if (minTS == -1 || minTS > ts) {
                        minTS = ts;
                    }
                } catch (Exception e) {
                    DisCardUtil.discard();
                }
            }
        }
        return minTS;
    }

    public static void keep(RedisLocker lock) {
        KEEP_MAP.put(new KeepObject(lock), 1L);
        synchronized (TOUCH_LOCK) {
            TOUCH_LOCK.notify();
        }
    }

    public static void unkeep(RedisLocker lock) {
        UN_KEEP_SET.add(lock);
        // With 100 or more entries the thread is not woken, and the mark is applied at the next
        // scheduled pass.
        if (KEEP_MAP.size() < 100) {
            synchronized (TOUCH_LOCK) {
                TOUCH_LOCK.notify();
            }
        }
    }

    static {
        new KeeperThread().start();
    }
}
