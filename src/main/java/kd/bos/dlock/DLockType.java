/*
 * Constant names match DLock.type values; the tests show an unknown value yields zookeeper.
 */
package kd.bos.dlock;

/**
 * 分布式锁的存储类型，由配置DLock.type指定
 */
public enum DLockType {
    zookeeper, redis
}
