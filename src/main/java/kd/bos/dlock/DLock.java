/*
 * Lock contract for the ZooKeeper and Redis stores, with a factory that reads the configured type
 * on each call and builds a new lock object every time.
 */
package kd.bos.dlock;

import kd.bos.dlock.config.DLockConfig;
import kd.bos.dlock.redis.RedisLockManager;
import kd.bos.util.ConfigurationUtil;

/**
 * 分布式锁，按配置DLock.type创建zookeeper或redis的实现
 */
public interface DLock {

    static DLock create(String key) {
        if (DLockConfig.getDLockType() == DLockType.redis) {
            // The dedicated lock url wins; the cache url is used only when it is unset.
            String url = ConfigurationUtil.getString(DLockConfig.REDIS_DLOCK_URL_KEY);
            if (url == null) {
                url = ConfigurationUtil.getString(DLockConfig.REDIS_CACHE_URL_KEY);
            }
            return new RedisLockManager(url, DLockUtil.getZKLockRootPath(true)).createLock(key, null, false);
        }
        return new DistributedLock(key, null);
    }

    void lock();

    /**
     * @return 在waitMillis毫秒内获得锁时为true
     */
    boolean tryLock(long waitMillis);

    void unlock();
}
