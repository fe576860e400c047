/*
 * Exposes the distributed-lock settings as static fields. Each field is seeded with a built-in
 * default and kept current by an observer that the static initializer registers when the class
 * loads. The getters return the latest value written, with no locking between the observer writes
 * and the reads. The store, Redis URL and performance keys are only declared here as public names,
 * and no observer in this class reads them.
 */
package kd.bos.dlock.config;

import kd.bos.dlock.DLockType;
import kd.bos.util.ConfigurationUtil;

public class DLockConfig {

    public static final String DLOCK_STORE_ZOOKEEPER = "DLock.zookeeper";

    public static final String DLOCK_STORE_ZOOKEEPERS = "DLock.zookeepers";

    public static final String DLOCK_PERFORMANCE = "DLock.performance";

    private final static String DLOCK_TYPE = "DLock.type";

    /**
     * The lock backend starts as zookeeper and falls back to it whenever the configured name
     * cannot be parsed.
     */
    private static DLockType dlockType = DLockType.zookeeper;

    // 对应的是基础配置里缓存服务器的地址
    public static final String REDIS_CACHE_URL_KEY = "redis.serversForCache";

    public static final String REDIS_DLOCK_URL_KEY = "DLock.redis";

    public static final String REDIS_DLOCK_URLS_KEY = "DLock.redises";

    private final static String DLOCK_VERSION2 = "DLock.version2";

    private final static String DLOCK_CLEAN_ENABLE = "DLock.clean.enable";

    private final static String DLOCK_CLEAN_CRON = "DLock.clean.cron";

    private static final String DLOCK_USE_REDIS_ACQUIRED = "DLock.useRedisAcquired";

    private static final String DLOCK_EXPIRE_TIMEOUT = "DLock.expireTimeout";

    private static final String DLOCK_ACQUIRED_TIMEOUT = "DLock.acquiredTimeoutMillis";

    private static final String DLOCK_LOCK_MAXIMUM = "DLock.lockMaximum";

    private static final String DLOCK_LOCK_MAXIMUM_ENABLE = "DLock.lockMaximum.enable";

    private static final String DLOCK_DESC_WITH_THREAD = "dlock.monitor.descWithThread";

    private static final String DLOCK_ACQUIRE_RETRY_TIMES = "DLock.acquireRetryTimes";

    private static boolean dLockVersion2 = true;

    private static boolean dLockCleanEnable = true;

    /**
     * This is a six-field cron (seconds, minutes, hours, day of month, month, day of week), so the
     * default fires at 05:00:00 on days 5, 10, 15, 20 and 25 of every month.
     */
    private static String dLockCleanCron = "0 0 5 5,10,15,20,25 * ?";

    private static boolean useRedisAcquired = true;

    /**
     * Stored in seconds: the default is 4 × 60 × 60 = 14,400 s, and getExpireTimeout converts it
     * to milliseconds.
     */
    private static int expireTimeout = 4 * 60 * 60;// seconds

    /**
     * The default is 1000 × 30 = 30,000 ms, that is, 30 seconds.
     */
    private static long acquiredTimeoutMillis = 1000 * 30L;

    private static boolean lockMaxLimitEnable = true;

    /**
     * The default limit is 500; whether it applies is held in the separate lockMaxLimitEnable
     * flag, which this class never combines with it.
     */
    private static int lockMaximum = 500;

    private static boolean descWithThread = false;

    /**
     * The retry count defaults to 3.
     */
    private static int acquireRetryTimes = 3;

    static {
        // Each observer gets the field's current value as its default, so the initial values above
        // stay in effect until configuration supplies another.
        ConfigurationUtil.observeString(DLOCK_TYPE, dlockType.name(), (value) -> {
            try {
                // valueOf throws for a name matching no constant and for null; catching any
                // exception resets the type to zookeeper instead of letting the error escape the
                // callback.
                dlockType = DLockType.valueOf(value);
            } catch (Exception e) {
                dlockType = DLockType.zookeeper;
            }
        });

        ConfigurationUtil.observeBoolean(DLOCK_VERSION2, dLockVersion2, value -> dLockVersion2 = value);

        ConfigurationUtil.observeBoolean(DLOCK_CLEAN_ENABLE, dLockCleanEnable, value -> dLockCleanEnable = value);

        ConfigurationUtil.observeString(DLOCK_CLEAN_CRON, dLockCleanCron, (value) -> dLockCleanCron = value);

        ConfigurationUtil.observeBoolean(DLOCK_USE_REDIS_ACQUIRED, useRedisAcquired,
            (value) -> useRedisAcquired = value);

        ConfigurationUtil.observeInteger(DLOCK_EXPIRE_TIMEOUT, expireTimeout, (value) -> expireTimeout = value);

        ConfigurationUtil.observeLong(DLOCK_ACQUIRED_TIMEOUT, acquiredTimeoutMillis,
            (value) -> acquiredTimeoutMillis = value);

        ConfigurationUtil.observeInteger(DLOCK_LOCK_MAXIMUM, lockMaximum, (value) -> lockMaximum = value);

        ConfigurationUtil.observeBoolean(DLOCK_DESC_WITH_THREAD, descWithThread, (value) -> descWithThread = value);
        ConfigurationUtil.observeBoolean(DLOCK_LOCK_MAXIMUM_ENABLE, lockMaxLimitEnable,
            (value) -> lockMaxLimitEnable = value);
        ConfigurationUtil.observeInteger(DLOCK_ACQUIRE_RETRY_TIMES, acquireRetryTimes,
            (value) -> acquireRetryTimes = value);

    }

    public static DLockType getDLockType() {
        return dlockType;
    }

    public static boolean isdLockVersion2() {
        return dLockVersion2;
    }

    public static boolean dLockCleanEnable() {
        return dLockCleanEnable;
    }

    public static String getCleanCron() {
        return dLockCleanCron;
    }

    public static boolean useRedisAcquired() {
        return useRedisAcquired;
    }

    public static int getExpireTimeout() {
        // Converts the stored seconds to milliseconds, so the default 14,400 becomes 14,400,000.
        return expireTimeout * 1000;
    }

    public static long getAcquiredTimeoutMillis() {
        return acquiredTimeoutMillis;
    }

    public static int getLockMaximum() {
        return lockMaximum;
    }

    public static boolean isLockMaximumEnable() {
        return lockMaxLimitEnable;
    }

    public static boolean isDescWithThread() { return descWithThread; }

    public static int getAcquireRetryTimes() {
        return acquireRetryTimes;
    }
}
