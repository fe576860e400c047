/*
 * Extends the semaphore lock with an "acquired" marker at path/acquired, stored either in
 * ZooKeeper or, when configured, as an expiring Redis key, with this instance's id as its value.
 * After the lease is taken the marker is written. An existing marker is replaced only if its owner
 * instance is no longer alive, or, with Redis, if the key disappears before the deadline;
 * otherwise acquire releases the lease and fails. Any failure while writing the marker resets the
 * acquired flag, releases the lease if it is still held and throws a KDException. release deletes
 * the marker and then always releases the lease; the acquired flag blocks a double acquire and a
 * release without a hold.
 */
package kd.bos.dlock.curator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kd.bos.bundle.Resources;
import kd.bos.dlock.DLockUtil;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提现分布式锁(kd.bos.dlock.DistributedLock)使用即可
 * 在信号量锁的基础上，另外在ZK或Redis中记录持有锁的实例(acquired标记)
 */
public class InterProcessMutexStability extends InterProcessMutexPerformance {

	public static final String LOCK_ACQUIRED = "acquired";
	public static final String DLOCK_PROJECT_NAME = "bos-dlock";
	/**
	 * Read once at class load and used for every Redis marker operation.
	 */
	public static final String REDIS_URL = ConfigurationUtil.getString("redis.serversForSession");
	
	/**
	 * The marker value, used to tell whether this instance or another one owns an existing marker.
	 */
	private static final String ACQUIRED_INSTANCE = Instance.getInstanceId();
	private static final byte[] ACQUIRED_INSTANCE_BYTES = ACQUIRED_INSTANCE.getBytes(StandardCharsets.UTF_8);
	private static final Logger log = LoggerFactory.getLogger(InterProcessMutexStability.class);
	private final String path;
	private final String pathAcquired;
	/**
	 * Set true when marker creation begins and reset on failure or release.
	 */
	private boolean acquired = false;
	/**
	 * Read once at construction, so a lock uses the same store for both acquire and release.
	 */
	private final boolean useRedisAcquired;
	
	public InterProcessMutexStability(CuratorFramework client, String path) {
		this(client, path, null);
	}

	public InterProcessMutexStability(CuratorFramework client, String path, String value) {
		super(client, path, value);
		this.path = path;
		this.pathAcquired = path + '/' + LOCK_ACQUIRED;
		this.useRedisAcquired = DLockConfig.useRedisAcquired();
	}

	@Override
    public void acquire() throws KDException {
        // Only the Redis path uses this deadline, to bound the wait on an existing marker; the
        // ZooKeeper path ignores it.
        long endTime = System.currentTimeMillis() + DLockConfig.getAcquiredTimeoutMillis();
        // The check runs before super.acquire, so a second acquire on the same object fails
        // without touching ZooKeeper.
        this.beforeAcquired();
        super.acquire();
        if(useRedisAcquired){
        	this.makeRedisAcquired(endTime);
        } else {
        	this.makeAcquired();
        }
    }

    @Override
    public boolean acquire(long time, TimeUnit unit) throws KDException {
        // make acquired path has a upper limit to wait.
        long endTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(time, unit);
        this.beforeAcquired();
        boolean acquiredOk = super.acquire(time, unit);
        // On timeout no marker is written and false is returned.
        if(acquiredOk){
	        if(useRedisAcquired){
	        	this.makeRedisAcquired(endTime);
	        } else {
	        	this.makeAcquired();
	        }
        }
        return acquiredOk;
    }
	
    private void beforeAcquired(){
    	if (this.acquired) {
            throw new IllegalStateException("Has acquired");
        }
    }

    private void makeAcquired() throws KDException{
    	try {
    		// Set first so the catch block can reset it whatever step fails.
    		acquired = true;
        	
            // An existing marker means an earlier holder did not delete it; checkExistsPath either
            // removes it or releases the lease and throws.
            if (client.checkExists().forPath(this.pathAcquired) != null) {
                // should have no one to acquire this lock.
            	this.checkExistsPath();
            }
        	
            // Curator's default create mode makes a persistent node, so the marker outlives the
            // session until release deletes it.
            client.create().forPath(this.pathAcquired, ACQUIRED_INSTANCE_BYTES);
		} catch (Exception e) {
			 try {
				 acquired = false;
				 // checkExistsPath may already have released the lease, so this check prevents a
				 // second release.
				 if (this.isAcquiredInThisProcess()) {
					 super.release();
				 }
			 } catch (Exception e2) {
				DisCardUtil.discard();
    	     }
			 throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
    }
    
    private void makeRedisAcquired(long endTime) {
    	acquired = true;
    	try {
			// Both the trace span and the Redis connection are closed by try-with-resources.
			try(TraceSpan span = Tracer.create("RedisSessionableCache", "DLockMakeAcquired");
					JedisClient jedisClient = RedisFactory.getJedisClient(REDIS_URL)) {
				String instanceData = jedisClient.get(this.pathAcquired);
				if (instanceData != null) {
					this.checkExistsRedisKey(jedisClient, instanceData, endTime);
				}
				// The configured expiry is in milliseconds and is divided down to seconds, e.g.
				// 30000 gives 30.
				jedisClient.setex(this.pathAcquired, DLockConfig.getExpireTimeout() / 1000, ACQUIRED_INSTANCE);
			}
		} catch (Exception e) {
			 try {
				 acquired = false;
				 if (this.isAcquiredInThisProcess()) {
					 super.release();
				 }
			 } catch (Exception e2) {
				DisCardUtil.discard();
    	     }
			 throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
    }
    
    /**
     * Returns normally only when the existing marker may be overwritten; otherwise it throws. In
     * every case except the allowed one, the finally block releases the lease.
     */
    private void checkExistsRedisKey(JedisClient jedisClient, String instanceData, long endTime) throws Exception {
    	//acquired标记已存在，说明之前的持有者未释放
    	boolean neednotReleaseEphemeral = false;//是否无需删除临时节点的过程
    	boolean noException = false;//是否未抛RuntimeException
    	try {
			// A marker held by this same instance is still waited on until the deadline, then
			// checked again.
			if(ACQUIRED_INSTANCE.equals(instanceData)){
				//该锁由本节点获取，请等待超时或等待锁释放
				long wait = endTime - System.currentTimeMillis();
				// If the deadline has already passed, nothing is waited for and the method fails.
				if(wait >= 0){
					this.millisecondSleep(wait);
					if (!jedisClient.exists(this.pathAcquired)) {
						//没抛异常并且等待过程中原acquired被释放，则新的acquired节点被本进程创建
						neednotReleaseEphemeral = true;
						noException = true;
					}
				}
			} else if(!DLockUtil.isInstanceAlive(instanceData)){
				//节点已下线，或不在zk列表，认为锁已失效，获取Curator锁成功，准备node acquired
				neednotReleaseEphemeral = true;
				noException = true;
				jedisClient.del(this.pathAcquired);
			} else {
				long wait = endTime - System.currentTimeMillis();
				if(wait >= 0){
					this.millisecondSleep(wait);
					if (!jedisClient.exists(this.pathAcquired)) {
						//没抛异常并且等待过程中原acquired被释放，则新的acquired节点被本进程创建
						neednotReleaseEphemeral = true;
						noException = true;
					}
				}
			}
			// Reached when the deadline had passed or the key still existed after the wait.
			if (!noException) {
				throw new RuntimeException(Resources.get(DLOCK_PROJECT_NAME, "InterProcessMutexStability_3",
						"持有锁的服务节点(InstanceId=%1$s)ZK曾中断，未正确释放锁:%2$s，本节点(%3$s)获取锁失败，请重试(等待释放)或请进monitor解锁。",
						new Object[] { instanceData, this.path, ACQUIRED_INSTANCE }));
			}
			
    	} finally {
			// Also covers exceptions from Redis calls or from the sleep, so the lease is not kept
			// on any failing path.
			if (!neednotReleaseEphemeral) {
				super.release();
			}
		}
    }
    
	/**
	 * The whole remaining time is slept in one step, so a marker cleared early is only noticed at
	 * the deadline.
	 */
	private void millisecondSleep(long wait) throws InterruptedException {
		Thread.sleep(wait);
	}

	/**
	 * @throws RuntimeException
	 *             需要人工处理分布式锁acquired节点情况，进monitor解锁或等待释放
	 */
	private void checkExistsPath() throws Exception {
		// Unlike the Redis path there is no waiting: a marker owned by this instance or by a live
		// instance fails at once.
		boolean neednotReleaseEphemeral = false;
		try {
			byte[] data = client.getData().forPath(this.pathAcquired);
			// The stored bytes are compared with this instance's id encoded in UTF-8.
			if (Arrays.equals(data, ACQUIRED_INSTANCE_BYTES)) {
				throw new RuntimeException(Resources.get(DLOCK_PROJECT_NAME, "InterProcessMutexStability_0",
						"持有锁的服务节点(InstanceId=%1$s，本节点)ZK曾中断，未正确释放锁:%2$s，请重试(等待释放)或请进monitor解锁。",
						new Object[] { ACQUIRED_INSTANCE, this.path }));
			}
			String ownerInstanceId = new String(data, StandardCharsets.UTF_8);
			boolean instanceAlive = DLockUtil.isInstanceAlive(ownerInstanceId);
			if (instanceAlive) {
				throw new RuntimeException(Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_3",
						new Object[] { ownerInstanceId, this.path, ACQUIRED_INSTANCE }));
			} else {
				// 节点已下线，或不在zk列表，认为锁已失效，获取Curator锁成功，准备node acquired
				neednotReleaseEphemeral = true;
				// The stale marker is deleted, and makeAcquired then creates the new one.
				client.delete().forPath(this.pathAcquired);
			}
		} finally {
			if (!neednotReleaseEphemeral) {
				super.release();
			}
		}
	}

    @Override
    public void release() throws KDException {
        if (!acquired) {
            throw new IllegalStateException("Not acquired");
        }
        // The store was fixed at construction, matching the store that acquire used.
        if(useRedisAcquired){
        	try (JedisClient jedisClient = RedisFactory.getJedisClient(REDIS_URL)) {
                jedisClient.del(this.pathAcquired);
            } catch (Exception e) {
            	throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
            } finally {
                // The flag is cleared and the lease released even if deleting the marker fails, so
                // the semaphore slot is freed.
                acquired = false;
                super.release();
            }
        } else{
	        try {
	            /**
	             * 正常释放锁时，是不应该抛这个异常的，
	             * 但是可能有一些比较特殊的场景需要手工解锁，即在monitor中手工释放zookeeper中节点，锁表已被解除，NoNode不应该抛出异常。
	             */
	        	client.delete().guaranteed().forPath(this.pathAcquired);
        } catch (KeeperException.NoNodeException exception) {
            log.warn("release exception:{}", exception.getMessage());
        } catch (Exception e) {
        	throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
        } finally {
            acquired = false;
				super.release();
			}
        }
    }
}
