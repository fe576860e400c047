/*
 * Runs two ZooKeeper TestingServers joined by '|' into one split url, with account splittest. One
 * test checks that each lock's nodes appear only on the server its path hashes to and that the
 * eight keys use both servers; the other runs DLockCleanThread under three settings and checks
 * that the account's root is deleted from every server only when cleaning is enabled and the type
 * is zookeeper.
 */
package kd.bos.dlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dlock.curator.ZookeeperClientSplit;
import kd.bos.dlock.service.DLockCleanThread;
import kd.bos.util.ConfigurationUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZookeeperSplitTest {

    private static TestingServer first;
    private static TestingServer second;
    private static String url;
    private static List<CuratorFramework> clients;

    @BeforeAll
    static void start() throws Exception {
        first = new TestingServer();
        second = new TestingServer();
        url = first.getConnectString() + '|' + second.getConnectString();
        ConfigurationUtil.set("DLock.zookeeper", url);
        ConfigurationUtil.set("DLock.zookeeper.split", "true");
        ConfigurationUtil.set("DLock.accountId", "splittest");
        // One client per server, used to look at each server directly.
        clients = new ZookeeperClientSplit(url).getClients();
    }

    @AfterAll
    static void stop() throws Exception {
        ConfigurationUtil.set("DLock.zookeeper.split", null);
        ConfigurationUtil.set("DLock.accountId", null);
        first.close();
        second.close();
    }

    @Test
    void eachLockLandsOnTheServerItsPathHashesTo() throws Exception {
        Set<CuratorFramework> used = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            String path = "/dlock/splittest/key" + i;
            // The == check below relies on splits built from the same url handing out the same
            // client objects.
            CuratorFramework expected = new ZookeeperClientSplit(url).getBalanceClient(path);
            used.add(expected);
            DLock lock = DLock.create("key" + i);
            lock.lock();
            for (CuratorFramework client : clients) {
                // Leases exist on the chosen server and on no other.
                assertEquals(client == expected, client.checkExists().forPath(path + "/leases") != null);
            }
            lock.unlock();
        }
        // Both servers received some of the eight keys.
        assertEquals(2, used.size());
    }

    @Test
    void cleanThreadDeletesTheAccountsNodesOnEveryServerWhenEnabled() throws Exception {
        // A clean schedule is configured for all three runs.
        ConfigurationUtil.set("DLock.clean.cron", "0 * * * * ?");
        try {
            // Disabled cleaning must leave the nodes in place.
            ConfigurationUtil.set("DLock.clean.enable", "false");
            runCleanThread(false);
            ConfigurationUtil.set("DLock.clean.enable", null);
            // With the redis type the ZooKeeper nodes must stay as well.
            ConfigurationUtil.set("DLock.type", "redis");
            runCleanThread(false);
            ConfigurationUtil.set("DLock.type", null);
            // Defaults for type and enablement: the nodes must go from both servers.
            runCleanThread(true);
        } finally {
            ConfigurationUtil.set("DLock.clean.cron", null);
            ConfigurationUtil.set("DLock.clean.enable", null);
            ConfigurationUtil.set("DLock.type", null);
        }
    }

    private static void runCleanThread(boolean cleans) throws Exception {
        for (CuratorFramework client : clients) {
            // orSetData lets each run recreate the node whether or not an earlier run left it.
            client.create().orSetData().creatingParentsIfNeeded().forPath("/dlock/splittest/old/leases/lease-1");
        }
        DLockCleanThread thread = new DLockCleanThread("dlock-clean");
        thread.start();
        // Allows 10 s when a clean is expected and 1 s otherwise, stopping early once no server
        // has the root.
        long end = System.currentTimeMillis() + (cleans ? 10000 : 1000);
        while (System.currentTimeMillis() < end && anyExists("/dlock/splittest")) {
            Thread.sleep(50);
        }
        // 删除每个节点后休眠50毫秒，其间的中断会被吞掉
        Thread.sleep(300);
        // The thread must stop within 5 s of being interrupted.
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
        for (CuratorFramework client : clients) {
            // The root survives exactly when no clean was expected.
            assertEquals(!cleans, client.checkExists().forPath("/dlock/splittest") != null);
        }
    }

    private static boolean anyExists(String path) throws Exception {
        for (CuratorFramework client : clients) {
            if (client.checkExists().forPath(path) != null) {
                return true;
            }
        }
        return false;
    }
}
