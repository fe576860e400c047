/*
 * Tests the Redis lock against the server at the configured lock url, with type redis and account
 * redistest so DLock.create stores keys under the same /dlock/redistest root as the test's own
 * manager. Leftover keys from earlier runs are deleted first so they cannot block. The tests cover
 * exclusion and key removal, reentrant counting, renewal past the expiry, and the monitor calls
 * that list, force-unlock and clear.
 */
package kd.bos.dlock.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.dlock.DistributedLockTest.tryLockInOtherThread;

import java.util.concurrent.CompletableFuture;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

class RedisLockerTest {

    private static final String ROOT = "/dlock/redistest";
    private static Jedis jedis;
    private static RedisLockManager manager;

    @BeforeAll
    static void start() {
        ConfigurationUtil.set("DLock.type", "redis");
        ConfigurationUtil.set("DLock.accountId", "redistest");
        String url = ConfigurationUtil.getString(DLockConfig.REDIS_DLOCK_URL_KEY);
        jedis = new Jedis(HostAndPort.from(url));
        jedis.keys(ROOT + "/*").forEach(jedis::del);
        manager = new RedisLockManager(url, ROOT);
    }

    @AfterAll
    static void stop() {
        ConfigurationUtil.set("DLock.type", null);
        ConfigurationUtil.set("DLock.accountId", null);
        jedis.close();
    }

    @Test
    void redisLockHasOneHolderAtATimeAndExpires() throws Exception {
        DLock lock = DLock.create("job");
        DLock other = DLock.create("job");
        lock.lock();
        // A positive pttl shows the key was set with an expiry.
        assertTrue(jedis.pttl(ROOT + "/job") > 0);
        assertFalse(tryLockInOtherThread(other, 200));
        lock.unlock();
        assertTrue(tryLockInOtherThread(other, 1000));
        other.unlock();
        // The last unlock removes the key.
        assertFalse(jedis.exists(ROOT + "/job"));
        assertThrows(KDException.class, lock::unlock);
    }

    @Test
    void reentrantLockIsReleasedByTheLastUnlock() throws Exception {
        DLock lock = manager.createLock("again", "desc", true);
        // Reentrant creation on the same path returns the same object.
        assertSame(lock, manager.createLock("again", "desc", true));
        lock.lock();
        // Succeeds at once because the holder re-enters without a new set.
        assertTrue(lock.tryLock(0));
        // Another thread is still refused the held reentrant lock.
        assertFalse(CompletableFuture.supplyAsync(() -> manager.createLock("again", "desc", true).tryLock(200)).get());
        lock.unlock();
        // One unlock of two leaves the key in place.
        assertTrue(jedis.exists(ROOT + "/again"));
        lock.unlock();
        assertFalse(jedis.exists(ROOT + "/again"));
    }

    @Test
    void keeperRenewsAHeldLock() throws Exception {
        // With a 2 s expiry, the key survives the 3 s sleep only if the keeper renewed it.
        ConfigurationUtil.set("DLock.expireTimeout", "2");
        try {
            DLock lock = manager.createLock("kept", null, false);
            lock.lock();
            Thread.sleep(3000);
            assertTrue(jedis.exists(ROOT + "/kept"));
            lock.unlock();
            assertFalse(jedis.exists(ROOT + "/kept"));
        } finally {
            ConfigurationUtil.set("DLock.expireTimeout", null);
        }
    }

    @Test
    void monitorShowsAndRemovesLocks() throws Exception {
        DLock held = manager.createLock("mon/a", "holder-a", false);
        assertTrue(tryLockInOtherThread(held, 0));
        DLockInfo info = manager.getAllLockInfo().get("mon/a");
        // The monitor's description is host#thread#desc, so only its ending is fixed.
        assertTrue(info.getLockDesc().endsWith("#holder-a"), info.getLockDesc());
        assertEquals(info.getLockDesc(), manager.getLockInfo("mon/a").getLockDesc());

        // Removes the key although another thread holds it.
        manager.forceUnlock("mon/a");
        assertNull(manager.getLockInfo("mon/a"));
        DLock mine = manager.createLock("mon/a", null, false);
        // The freed path can be locked again at once.
        assertTrue(mine.tryLock(0));
        DLock child = manager.createLock("mon/a/b", null, false);
        // A child path is a separate key.
        assertTrue(child.tryLock(0));
        manager.forceClear("mon/a");
        // Clearing mon/a removed its child as well, leaving no lock under the root.
        assertTrue(manager.getAllLockInfo().isEmpty());
    }
}
