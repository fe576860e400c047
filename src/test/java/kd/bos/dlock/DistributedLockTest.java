/*
 * Integration tests against an in-process ZooKeeper TestingServer and the Redis server set in
 * redis.serversForSession, with account zktest so lock nodes sit under /dlock/zktest. They cover
 * exclusion between threads and its holder data, the acquired marker kept in ZooKeeper or Redis
 * and its replacement only for instances that are not online, the performance mode that writes no
 * marker, and settings that reach DLockConfig and BalanceConfig. Each test resets the settings it
 * changes in a finally block, since the other tests read the same configuration.
 */
package kd.bos.dlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kd.bos.bundle.Resources;
import kd.bos.dlock.config.BalanceConfig;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

public class DistributedLockTest {

    private static TestingServer server;
    private static CuratorFramework zk;
    private static Jedis jedis;

    @BeforeAll
    static void start() throws Exception {
        server = new TestingServer();
        // Set before any lock is built, since DistributedLock reads the url and account in its
        // constructor.
        ConfigurationUtil.set("DLock.zookeeper", server.getConnectString());
        ConfigurationUtil.set("DLock.accountId", "zktest");
        zk = ZKFactory.getZKClient(server.getConnectString());
        // Used only to read and write markers directly; the address comes from configuration this
        // test does not set.
        jedis = new Jedis(HostAndPort.from(ConfigurationUtil.getString("redis.serversForSession")));
    }

    @AfterAll
    static void stop() throws Exception {
        // Cleared so later test classes start without this account.
        ConfigurationUtil.set("DLock.accountId", null);
        jedis.close();
        server.close();
    }

    /**
     * Runs tryLock on another thread and waits for its answer, so the attempt comes from a thread
     * that does not hold the lock; RedisLockerTest reuses it.
     */
    public static boolean tryLockInOtherThread(DLock lock, long waitMillis) throws Exception {
        return CompletableFuture.supplyAsync(() -> lock.tryLock(waitMillis)).get();
    }

    @Test
    void zookeeperLockHasOneHolderAtATime() throws Exception {
        DLock lock = DLock.create("job");
        // A second lock object on the same key competes as another holder would.
        DLock other = DLock.create("job");
        lock.lock();
        // The mutex keeps its lease nodes under the lock path plus /leases; the only child's data
        // is the holder description, with nothing after the last '#' because lockDesc is null.
        String leases = "/dlock/zktest/job/leases";
        List<String> nodes = zk.getChildren().forPath(leases);
        assertEquals(DLockUtil.getHostAddress() + '#' + Thread.currentThread() + '#',
            new String(zk.getData().forPath(leases + '/' + nodes.get(0)), StandardCharsets.UTF_8));
        // Refused within 200 ms while the first holder keeps the lock.
        assertFalse(tryLockInOtherThread(other, 200));
        lock.unlock();
        assertTrue(tryLockInOtherThread(other, 1000));
        other.unlock();
        // The first object no longer holds the lock, so its unlock must throw.
        assertThrows(KDException.class, lock::unlock);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void acquiredMarkerIsClearedForDeadInstancesOnly(boolean inRedis) throws Exception {
        // Picks whether the acquired marker lives in Redis or in ZooKeeper; a separate path per
        // variant keeps the two runs apart.
        ConfigurationUtil.set("DLock.useRedisAcquired", String.valueOf(inRedis));
        String path = "/dlock/zktest/marker" + inRedis;
        String marker = path + "/acquired";
        try {
            DLock lock = DLock.create("marker" + inRedis);
            lock.lock();
            // While held, the marker holds this instance's id.
            assertEquals(Instance.getInstanceId(), readMarker(inRedis, marker));
            if (inRedis) {
                long ttl = jedis.ttl(marker);
                // The Redis marker expires within the lock timeout, compared in seconds because
                // ttl returns seconds.
                assertTrue(ttl > 0 && ttl <= DLockConfig.getExpireTimeout() / 1000, "seconds: " + ttl);
            }
            lock.unlock();
            // Unlock removes the marker.
            assertNull(readMarker(inRedis, marker));

            // This id has no registration node, so it counts as dead and tryLock replaces its
            // marker.
            writeMarker(inRedis, marker, "gone@nowhere");
            assertTrue(lock.tryLock(1000));
            assertEquals(Instance.getInstanceId(), readMarker(inRedis, marker));
            lock.unlock();

            // Registering this id as online makes its marker block the lock.
            zk.create().withMode(CreateMode.EPHEMERAL).forPath(DLockUtil.INSTANCE_ROOT + "alive@elsewhere");
            writeMarker(inRedis, marker, "alive@elsewhere");
            // A live foreign marker makes tryLock throw instead of returning false; the message
            // comes from resource InterProcessMutexStability_3 filled with owner, path and this
            // instance.
            KDException failure = assertThrows(KDException.class, () -> lock.tryLock(200));
            assertTrue(failure.getMessage().contains(Resources.getString("bos-dlock", "InterProcessMutexStability_3",
                "alive@elsewhere", path, Instance.getInstanceId())), failure.getMessage());
            // The failed attempt keeps the live owner's marker and leaves no lease behind.
            assertEquals("alive@elsewhere", readMarker(inRedis, marker));
            assertTrue(zk.getChildren().forPath(path + "/leases").isEmpty());
            // Removing the marker by hand lets the lock be taken again.
            if (inRedis) {
                jedis.del(marker);
            } else {
                zk.delete().forPath(marker);
            }
            assertTrue(lock.tryLock(1000));
            lock.unlock();
        } finally {
            // quietly ignores a missing node, so cleanup works even if the test stopped before
            // creating it.
            zk.delete().quietly().forPath(DLockUtil.INSTANCE_ROOT + "alive@elsewhere");
            ConfigurationUtil.set("DLock.useRedisAcquired", null);
        }
    }

    private static String readMarker(boolean inRedis, String marker) throws Exception {
        if (inRedis) {
            return jedis.get(marker);
        }
        // Both stores read back null when the marker is absent, so assertions match for each
        // variant.
        return zk.checkExists().forPath(marker) == null ? null
            : new String(zk.getData().forPath(marker), StandardCharsets.UTF_8);
    }

    private static void writeMarker(boolean inRedis, String marker, String instanceId) throws Exception {
        if (inRedis) {
            // A 60-second expiry outlasts the test.
            jedis.setex(marker, 60, instanceId);
        } else {
            // The lock path may not exist yet, so parents are created.
            zk.create().creatingParentsIfNeeded().forPath(marker, instanceId.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void performanceLockExcludesWithoutMarker() throws Exception {
        ConfigurationUtil.set(DLockConfig.DLOCK_PERFORMANCE, "true");
        try {
            DLock lock = DLock.create("fast");
            DLock other = DLock.create("fast");
            lock.lock();
            assertFalse(tryLockInOtherThread(other, 200));
            // Neither store gets a marker in performance mode.
            assertNull(readMarker(true, "/dlock/zktest/fast/acquired"));
            assertNull(readMarker(false, "/dlock/zktest/fast/acquired"));
            lock.unlock();
            assertTrue(tryLockInOtherThread(other, 1000));
            other.unlock();
        } finally {
            ConfigurationUtil.set(DLockConfig.DLOCK_PERFORMANCE, null);
        }
    }

    @Test
    void changedSettingsReachTheirObservers() {
        try {
            // The timeout is set in seconds and read back in milliseconds.
            ConfigurationUtil.set("DLock.expireTimeout", "7");
            assertEquals(7000, DLockConfig.getExpireTimeout());
            ConfigurationUtil.set("DLock.redis.split", "true");
            assertTrue(BalanceConfig.get().isRedisSplit());
            ConfigurationUtil.set("DLock.type", "redis");
            assertEquals(DLockType.redis, DLockConfig.getDLockType());
            // An unknown type falls back to zookeeper instead of failing.
            ConfigurationUtil.set("DLock.type", "mongodb");
            assertEquals(DLockType.zookeeper, DLockConfig.getDLockType());
        } finally {
            ConfigurationUtil.set("DLock.expireTimeout", null);
            ConfigurationUtil.set("DLock.redis.split", null);
            ConfigurationUtil.set("DLock.type", null);
        }
    }
}
