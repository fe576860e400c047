/*
 * Creates Redis-backed distributed locks under a root path and runs admin calls on them. Each url
 * gets one connection pool, cached statically and built on first use from the decoded url.
 * getOrCreate borrows a tracked client from that pool, and RedisClientSplit decides which url a
 * path uses. Reentrant locks are cached per thread by full path, so a repeat createLock on the
 * same thread returns the same object. Lock info, forced unlock and forced clear delegate to
 * RedisLocker with a client closed after each call.
 */
package kd.bos.dlock.redis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisTracker;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.Pool0BuilderImpl;
import kd.bos.redis.wrapper.Wrapper;

public class RedisLockManager implements DLockManager {

    /**
     * Per-thread map from full lock path to its reentrant wrapper; entries leave only through
     * ReentrantDLock.release on the same thread.
     */
    private static final ThreadLocal<Map<String, ReentrantDLock>> thReentrantDLock =
        ThreadLocal.withInitial(() -> new HashMap<>());
    /**
     * Keyed by the encoded url; the url is decoded only when a pool is built.
     */
    private static ConcurrentHashMap<String, Pool0<?>> poolMap = new ConcurrentHashMap<>();
    private final String rootPath;
    private final RedisClientSplit redisClients;

    static JedisClient getOrCreate(String url) {
      // computeIfAbsent builds at most one pool per url; if building throws, nothing is stored and
      // a later call retries.
      Pool0<?> pool = poolMap.computeIfAbsent(url, (key) -> {
         try {
             return Pool0BuilderImpl.getPool(Encrypters.decode(key));
         } catch (Exception e1) {
             throw new KDException(e1, BosErrorCode.bOS,
                 Resources.getString("bos-dlock", "RedisLockManager_0", new Object[0]));
         }
       });
        try {
            // Each call borrows a new client, which the caller must close; this class does so with
            // try-with-resources.
            Object resource = pool.getResource();
            return (JedisClient) RedisTracker.track(Wrapper.wrap(resource));
        } catch (Exception e) {
            String msg =
                "Get JedisClient error: " + e.getMessage() + ",trackMessage:" + RedisTracker.getTrackMessage();
            throw new KDException(e, BosErrorCode.bOS, msg);
        }
    }

    static JedisClient getOrCreateForKeeper(String url) {
        return getOrCreate(url);
    }

    static class ReentrantDLock {
        private DLock lock;
        /**
         * Starts at 0, so canRelease stays true until incRef is called.
         */
        private int ref;

        ReentrantDLock(DLock lock) {
            this.lock = lock;
            this.ref = 0;
        }

        void incRef() {
            ref++;
        }

        void decRef() {
            ref--;
        }

        boolean canRelease() {
            return ref <= 0;
        }

        /**
         * Removes from the current thread's map only, so this must run on the creating thread with
         * the full path as lockKey.
         */
        void release(String lockKey) {
           thReentrantDLock.get().remove(lockKey);
        }
    }

    public RedisLockManager(String url, String rootPath) {
        this.rootPath = rootPath;
        this.redisClients = new RedisClientSplit(url);
    }

    private JedisClient createJedis(String lockPath) {
        return redisClients.getBalanceClient(lockPath);
    }

    private JedisClient createJedisForKeeper(String lockPath) {
        return redisClients.getBalanceClient(lockPath);
    }

    @Override
    public DLock createLock(String lockPath, String lockDesc, boolean reentrant) {
        if (reentrant) {
           String fullPath = DLockUtil.getFullPath(rootPath, lockPath);
            // On a hit, no new RedisLocker is made and the reference count is left unchanged.
            ReentrantDLock rd = thReentrantDLock.get().get(fullPath);
            if (rd != null) {
                return rd.lock;
            }
        }
        // The suppliers delay borrowing a client until the locker needs one; both balance on
        // lockPath, so the locker and its keep-alive use the same url.
        RedisLocker locker =
            new RedisLocker(() -> createJedis(lockPath), () -> createJedisForKeeper(lockPath), lockPath,
                lockDesc, rootPath);
        String fullPath = DLockUtil.getFullPath(rootPath, lockPath);
        if (reentrant) {
            ReentrantDLock rd = new ReentrantDLock(locker);
            locker.setReentrantDLock(rd);
            thReentrantDLock.get().put(fullPath, rd);
        }
        return locker;
    }

    @Override
    public Map<String, DLockInfo> getAllLockInfo() {
        Map<String, DLockInfo> map = new HashMap<>();
        List<JedisClient> clients = redisClients.getClients();
        for (int i = 0; i < clients.size(); i++) {
            try {
                try (JedisClient jedis = clients.get(i)) {
                    // putIfAbsent keeps the info from the first client listed when two urls report
                    // the same key; a failure on any client aborts the whole call.
                    RedisLocker.getAllLockInfo(jedis, rootPath).forEach((key, dlockInfo) -> {
                        map.putIfAbsent(key, dlockInfo);
                    });
                }
            } catch (Exception e) {
                throw new KDException(BosErrorCode.jedisException,
                    "dlock key:" + rootPath + " to getAllLockInfo failed", e);
            }
        }
        return map;
    }

    @Override
    public DLockInfo getLockInfo(String key) {
        try (JedisClient jedis = redisClients.getBalanceClient(key)) {
            return RedisLocker.getLockInfo(jedis, key, rootPath);
        }
    }

    @Override
    public void forceUnlock(String... keys) {
        for (String key : keys) {
            try (JedisClient jedis = redisClients.getBalanceClient(key)) {
                RedisLocker.forceUnlock(jedis, rootPath, key);
            }
        }
    }

    @Override
    public void forceClear(String... keys) {
        for (String key : keys) {
            try (JedisClient jedis = redisClients.getBalanceClient(key)) {
                // Each iteration passes the whole keys array, on the client picked for the current
                // key.
                RedisLocker.forceClear(jedis, rootPath, keys);
            }
        }
    }
}
