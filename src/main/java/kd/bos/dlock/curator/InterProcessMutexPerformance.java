/*
 * Provides a single-holder distributed lock on ZooKeeper by wrapping a Curator semaphore that has
 * one lease slot. After a lease is taken, a description made of host address, current thread and
 * optional value is written as data on the lease node under path/leases. If that write fails, the
 * lease is closed and the error is passed on. Both acquire forms retry after a 100 ms pause, but
 * only when the failure is a ZooKeeper NoNode error and only up to the configured count; any other
 * failure becomes a KDException. The volatile lease field holds the current lease from acquire
 * until release, and release clears it and removes the watchers that the semaphore registered.
 */
package kd.bos.dlock.curator;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dlock.DLockUtil;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.WatcherRemoveCuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提现分布式锁(kd.bos.dlock.DistributedLock)使用即可
 */
public class InterProcessMutexPerformance implements InterProcessLock {

	private final static Logger logger = LoggerFactory.getLogger(InterProcessMutexPerformance.class);
	private static final String LEASE_PARENT = "leases";
	/**
	 * A single slot means at most one lease exists at a time among all clients sharing the same
	 * path.
	 */
	protected final InterProcessSemaphoreV2 semaphore;
	protected final CuratorFramework client;
	/**
	 * All semaphore work goes through this wrapper, so release can remove every watcher the
	 * semaphore registered in one call.
	 */
	private final WatcherRemoveCuratorFramework watcherRemoveClient;
	/**
	 * Non-null from a successful acquire until release; volatile so another thread calling
	 * isAcquiredInThisProcess sees the latest value.
	 */
	private volatile Lease lease;
	/**
	 * The semaphore creates its lease nodes under this path; setLockDesc writes to the child named
	 * by the current lease.
	 */
	private final String leasesPath;
	/**
	 * 锁的描述信息：本地机器IP#当前线程#value
	 */
	private byte[] valueBytes;

	public InterProcessMutexPerformance(CuratorFramework client, String path) {
		this(client, path, null);
	}

	public InterProcessMutexPerformance(CuratorFramework client, String path, String value) {
		this.client = client;
		watcherRemoveClient = client.newWatcherRemoveCuratorFramework();
		semaphore = new InterProcessSemaphoreV2(watcherRemoveClient, path, 1);
		// The description is built on the constructing thread, not the thread that later acquires;
		// a null value leaves the final segment empty after the trailing '#'.
		value = DLockUtil.getHostAddress() + '#' + Thread.currentThread() + '#'
				+ ((value == null) ? "" : value);
		try {
			// UTF-8 is always available on the Java platform, so the catch below is not expected
			// to run.
			this.valueBytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// makePath joins with one slash, e.g. "/locks/a" gives "/locks/a/leases".
		leasesPath = ZKPaths.makePath(path, LEASE_PARENT);
	}

	/**
	 * Requires the lease field to be set, so it is called only right after a lease is assigned.
	 */
	private void setLockDesc() throws Exception {
		client.setData().forPath(leasesPath + '/' + lease.getNodeName(), this.valueBytes);
	}

	/**
	 * @throws KDException
	 *             KeeperException.NoNodeException 时按配置的次数重试获取锁
	 */
	@Override
	public void acquire() throws KDException {
		// 获取锁失败时重试
		AtomicInteger retryTimes = new AtomicInteger(0);
		// The first attempt runs outside the retry logic; any exception is handed to
		// acquireWithRetry, which either retries or throws.
		try {
			acquireImpl();
		} catch (Exception e) {
			acquireWithRetry(e, retryTimes, false, -1, null);
		}
	}
	
	@Override
	public boolean acquire(long time, TimeUnit unit) throws KDException {
		// 获取锁失败时重试
		AtomicInteger retryTimes = new AtomicInteger(0);
		try {
			// A timeout returns false without an exception, so only real failures reach the retry
			// path.
			return acquireImpl(time, unit);
		} catch (Exception e) {
			return acquireWithRetry(e, retryTimes, true, time, unit);
		}
	}
	private boolean acquireImpl() throws Exception{
		// Blocks with no time limit until the single lease slot is free.
		lease = semaphore.acquire();
		try {
			setLockDesc();
			return true;
		} catch (Exception e) {
			// Closing the lease frees the semaphore slot when the description cannot be written;
			// close errors are dropped so the original exception is rethrown.
			try {
				lease.close();
			} catch (IOException e2) {
				DisCardUtil.discard();
			}
			throw e;
		}
	}
	private boolean acquireImpl(long time, TimeUnit unit)
			throws Exception {
		// Curator returns null on timeout, and in that case the lease field is left unchanged.
		Lease acquiredLease = semaphore.acquire(time, unit);
		if( acquiredLease == null){
			return false;
		}
		this.lease = acquiredLease;
		try {
			setLockDesc();
			return true;
		} catch (Exception e) {
			try {
				lease.close();
			} catch (IOException e2) {
				DisCardUtil.discard();
			}
			throw e;
		}
	}
	
	
	private boolean acquireWithRetry(Exception e, AtomicInteger retryTimes, boolean withTime, long time,
			TimeUnit unit) {
		// Only NoNode is treated as retryable; every other error is wrapped at once.
		if (!(e instanceof KeeperException.NoNodeException)) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		} else {
			// The counter is compared before it is incremented. With a configured count of 3, the
			// checks see 0, 1 and 2 and retry, then the fourth check sees 3 and throws, giving
			// three retries after the first failure.
			if (retryTimes.getAndIncrement() < DLockConfig.getAcquireRetryTimes()) {
				try {
					logger.info(
							String.format("retry acquire lock %s times for path %s", retryTimes.get(), leasesPath));
					// 暂停100毫秒再重试
					sleepMilliSeconds(100);
					if(withTime){
						return this.acquireImpl(time, unit);
					}else{
						return this.acquireImpl();
					}
				} catch (Exception e1) {
					// Any failure of a retry recurses, and the counter bounds the recursion depth.
					return this.acquireWithRetry(e, retryTimes, withTime, time, unit);
				}
			} else {
				logger.info(
						String.format("retry acquire lock %s times failed for path %s", retryTimes.get(), leasesPath));
				throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
			}
		}
	}
	private void sleepMilliSeconds(int milliSeconds){
		try {
			TimeUnit.MILLISECONDS.sleep(milliSeconds);
		} catch (InterruptedException interruptedException) {
			throw new KDException(BosErrorCode.dlock, interruptedException.getMessage(), interruptedException);
		}
	}

	@Override
	public void release() throws KDException {
		try {
			// A local copy ensures the check and the close act on the same lease even if the field
			// changes in between.
			Lease lease = this.lease;
			Preconditions.checkState(lease != null, "Not acquired");
			// The field is cleared before closing, so the lock reads as not held even if close
			// throws.
			this.lease = null;
			lease.close();
			this.watcherRemoveClient.removeWatchers();
		} catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
	}

	/**
	 * Reads only this object's field and does not query ZooKeeper.
	 */
	public boolean isAcquiredInThisProcess() {
		return lease != null;
	}
}
