/*
 * Redis lock held as one key with an expiry. Acquiring polls SET NX PX until the deadline; the
 * value starts with a random id per lock object, and the Lua scripts for unlock and renewal act
 * only while the key still holds exactly this value. After a successful set, RedisLockKeeper is
 * handed the lock and renews it through touchExpire until unlock removes it. An optional
 * ReentrantDLock counts nested acquires so only the last unlock deletes the key. Static helpers
 * read, list and delete lock keys under a root for monitoring.
 */
package kd.bos.dlock.redis;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockUtil;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.util.DisCardUtil;

import redis.clients.jedis.params.SetParams;

/**
 * redis分布式锁：key为rootPath/lockPath，值为"锁id|加锁时间|本地机器IP#当前线程#lockDesc"，持有期间由RedisLockKeeper续期
 */
public class RedisLocker extends AbstractDLock implements Comparable<RedisLocker> {

    private static final String SEPARATOR = "|";
    /**
     * Upper bound on the sleep between set attempts while the key is taken.
     */
    private static final long RETRY_INTERVAL_MILLIS = 100L;
    // 只有值(含锁id)未变时才删除或续期，防止误删别人的锁
    private static final String UNLOCK_SCRIPT =
        "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0";
    private static final String TOUCH_SCRIPT =
        "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('pexpire', KEYS[1], ARGV[2]) end return 0";

    /**
     * Random per lock object, so two objects on the same path, even in one thread, hold different
     * values and cannot unlock or renew each other's hold.
     */
    private final String id = UUID.randomUUID().toString();
    private final Supplier<JedisClient> jedis;
    /**
     * Client source for renewals, separate from the one acquire and unlock use.
     */
    private final Supplier<JedisClient> keeperJedis;
    private final String fullPath;
    /**
     * Null for plain locks; when set, a holder that already has the key only counts further
     * acquires, and unlock deletes the key only when the count allows release.
     */
    private RedisLockManager.ReentrantDLock reentrantDLock;
    /**
     * 持有锁时redis中的值，未持有时为null
     */
    private volatile String value;

    public RedisLocker(Supplier<JedisClient> jedis, Supplier<JedisClient> keeperJedis, String lockPath,
        String lockDesc, String rootPath) {
        super(lockPath, lockDesc);
        this.jedis = jedis;
        this.keeperJedis = keeperJedis;
        this.fullPath = DLockUtil.getFullPath(rootPath, lockPath);
    }

    void setReentrantDLock(RedisLockManager.ReentrantDLock rd) {
        this.reentrantDLock = rd;
    }

    /**
     * Read at each set and renewal, so a changed DLock.expireTimeout applies from the next one;
     * the setting is in seconds, e.g. 7 gives 7000 ms.
     */
    long getExpireTime() {
        return DLockConfig.getExpireTimeout();
    }

    @Override
    public void lock() {
        // Long.MAX_VALUE as the deadline keeps deadline minus now positive, so the loop waits
        // until the key is free.
        acquire(Long.MAX_VALUE);
    }

    @Override
    public boolean tryLock(long waitMillis) {
        // With waitMillis 0 the deadline is now: one set attempt is made, then the computed wait
        // is at most 0 and false is returned.
        return acquire(System.currentTimeMillis() + waitMillis);
    }

    private boolean acquire(long deadline) {
        // A reentrant locker that already holds the key skips Redis and only counts; every other
        // case builds a value and races for the key.
        if (reentrantDLock == null || value == null) {
            // Built once before the loop, so its time part is when waiting began, not when the key
            // was finally set.
            String newValue = id + SEPARATOR + System.currentTimeMillis() + SEPARATOR + DLockUtil.getHostAddress()
                + '#' + Thread.currentThread() + '#' + (lockDesc == null ? "" : lockDesc);
            while (!setIfAbsent(newValue)) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    return false;
                }
                try {
                    // Sleeps 100 ms, or less near the deadline: 30 ms left gives a 30 ms sleep,
                    // and the next pass returns false if the set fails again.
                    Thread.sleep(Math.min(wait, RETRY_INTERVAL_MILLIS));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
                }
            }
            // value is set only once the key is ours and before the keeper starts, because
            // touchExpire renews using this field.
            value = newValue;
            RedisLockKeeper.keep(this);
        }
        // The first acquire is counted too, so a reentrant lock taken twice needs two unlocks.
        if (reentrantDLock != null) {
            reentrantDLock.incRef();
        }
        return true;
    }

    private boolean setIfAbsent(String newValue) {
        try (JedisClient client = jedis.get()) {
            // NX writes only when the key is absent and PX sets the expiry in milliseconds, so a
            // holder that stops renewing loses the key after the timeout; Jedis returns OK on
            // success and null when the key exists.
            return "OK".equals(client.set(fullPath, newValue, SetParams.setParams().nx().px(getExpireTime())));
        }
    }

    @Override
    public void unlock() {
        // Read once so the check and the script use the same value even if the field is cleared
        // meanwhile.
        String heldValue = value;
        if (heldValue == null) {
            throw new KDException(BosErrorCode.dlock, "Not acquired: " + fullPath);
        }
        // Only the unlock whose count allows release goes on; earlier ones decrement and leave the
        // key in Redis.
        if (reentrantDLock != null) {
            reentrantDLock.decRef();
            if (!reentrantDLock.canRelease()) {
                return;
            }
            reentrantDLock.release(fullPath);
        }
        // Cleared before the delete so a renewal running now sees null and stops extending the
        // key.
        value = null;
        try (JedisClient client = jedis.get()) {
            // The script deletes only a key still holding this value; if it expired and another
            // holder took it, nothing is removed.
            client.eval(UNLOCK_SCRIPT, Collections.singletonList(fullPath), Collections.singletonList(heldValue));
        } finally {
            // In finally so the keeper drops this lock even when the delete fails.
            RedisLockKeeper.unkeep(this);
        }
    }

    /**
     * @return false: 锁已不存在或被别人持有，或redis不可用
     */
    boolean touchExpire() {
        // value is read once, as in unlock; null means the lock was released meanwhile.
        String heldValue = value;
        if (heldValue == null) {
            return false;
        }
        try (JedisClient client = keeperJedis.get()) {
            // pexpire gives 1 when the expiry was reset and the script gives 0 on a different
            // value, so only 1 counts as renewed.
            return Long.valueOf(1L).equals(client.eval(TOUCH_SCRIPT, Collections.singletonList(fullPath),
                Arrays.asList(heldValue, String.valueOf(getExpireTime()))));
        } catch (Exception e) {
            // Redis errors become false, the same answer as a lost lock.
            DisCardUtil.discard();
            return false;
        }
    }

    @Override
    public int compareTo(RedisLocker other) {
        // Orders lockers by their random ids, a fixed total order unrelated to paths.
        return id.compareTo(other.id);
    }

    static Map<String, DLockInfo> getAllLockInfo(JedisClient jedis, String rootPath) {
        // Root /dlock/redistest gives prefix /dlock/redistest/, so key /dlock/redistest/mon/a is
        // listed as mon/a.
        String prefix = DLockUtil.getFullPath(rootPath, "");
        Map<String, DLockInfo> infos = new HashMap<>();
        // The prefix pattern matches every depth below the root, e.g. both mon/a and mon/a/b.
        for (String fullKey : jedis.keys(prefix + '*')) {
            String key = fullKey.substring(prefix.length());
            // Each key is read separately; one that expired since KEYS returns null and is
            // skipped.
            DLockInfo info = toLockInfo(key, jedis.get(fullKey));
            if (info != null) {
                infos.put(key, info);
            }
        }
        return infos;
    }

    static DLockInfo getLockInfo(JedisClient jedis, String key, String rootPath) {
        return toLockInfo(key, jedis.get(DLockUtil.getFullPath(rootPath, key)));
    }

    /**
     * 同一根路径下还有zk锁的acquired标记(值为实例id)，不是锁
     */
    private static DLockInfo toLockInfo(String key, String lockValue) {
        // The limit 3 keeps any '|' inside the third part: a stored id|123|host#thread#desc gives
        // time 123 and description host#thread#desc, while a value with fewer separators gives
        // null.
        String[] parts = lockValue == null ? new String[0] : lockValue.split("\\|", 3);
        return parts.length < 3 ? null : new DLockInfo(key, parts[2], Long.parseLong(parts[1]));
    }

    /**
     * Deletes whoever holds the key; the holder's later unlock script then finds another value or
     * none and deletes nothing, and its renewals return false.
     */
    static void forceUnlock(JedisClient jedis, String rootPath, String key) {
        jedis.del(DLockUtil.getFullPath(rootPath, key));
    }

    static void forceClear(JedisClient jedis, String rootPath, String... keys) {
        for (String key : keys) {
            String fullKey = DLockUtil.getFullPath(rootPath, key);
            jedis.del(fullKey);
            for (String child : jedis.keys(fullKey + "/*")) {
                jedis.del(child);
            }
        }
    }
}
