/*
 * ZooKeeper lock: the constructor resolves the full path under the account root, picks the server
 * that path maps to, registers this instance there and chooses a mutex by DLock.performance, after
 * which lock, tryLock and unlock delegate to that mutex.
 */
package kd.bos.dlock;

import java.util.concurrent.TimeUnit;

import kd.bos.dlock.config.DLockConfig;
import kd.bos.dlock.curator.InterProcessMutexPerformance;
import kd.bos.dlock.curator.InterProcessMutexStability;
import kd.bos.dlock.curator.ZookeeperClientSplit;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

import org.apache.curator.framework.CuratorFramework;

/**
 * zookeeper分布式锁，DLock.performance为true时不记录acquired标记
 */
public class DistributedLock extends AbstractDLock {

    private final String path;

    private final InterProcessMutexPerformance mutex;

    public DistributedLock(String key, String lockDesc) {
        super(key, lockDesc);
        // Key job with account zktest gives /dlock/zktest/job, as the tests read back.
        this.path = DLockUtil.getFullPath(DLockUtil.getZKLockRootPath(true), key);
        // Balancing on the full path keeps every lock object for one key on the same server.
        CuratorFramework client = new ZookeeperClientSplit(DLockUtil.getZookeeperUrl()).getBalanceClient(path);
        // Registration happens before any acquire, so this instance shows as alive on the server
        // that will hold its lock nodes.
        DLockUtil.registerInstance(client);
        // Unset, or any value other than true ignoring case, selects the stability mutex.
        if (Boolean.parseBoolean(ConfigurationUtil.getString(DLockConfig.DLOCK_PERFORMANCE))) {
            this.mutex = new InterProcessMutexPerformance(client, path, lockDesc);
        } else {
            this.mutex = new InterProcessMutexStability(client, path, lockDesc);
        }
    }

    @Override
    public void lock() {
        mutex.acquire();
    }

    @Override
    public boolean tryLock(long waitMillis) {
        return mutex.acquire(waitMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void unlock() {
        // Checked before release so that unlocking without holding, such as a second unlock,
        // raises KDException.
        if (!mutex.isAcquiredInThisProcess()) {
            throw new KDException(BosErrorCode.dlock, "Not acquired: " + path);
        }
        mutex.release();
    }
}
