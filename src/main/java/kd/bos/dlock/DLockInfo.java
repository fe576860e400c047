/*
 * Immutable view of one held lock; RedisLocker fills it from the stored value, where lockTime is
 * the epoch milliseconds recorded when the holder built that value.
 */
package kd.bos.dlock;

/**
 * monitor显示的锁信息：锁的key、持有者描述、加锁时间
 */
public class DLockInfo {

    private final String key;

    private final String lockDesc;

    private final long lockTime;

    public DLockInfo(String key, String lockDesc, long lockTime) {
        this.key = key;
        this.lockDesc = lockDesc;
        this.lockTime = lockTime;
    }

    public String getKey() {
        return key;
    }

    public String getLockDesc() {
        return lockDesc;
    }

    public long getLockTime() {
        return lockTime;
    }
}
