/*
 * Static helpers shared by both lock stores: the local address written into lock values, joining a
 * root and a lock path, the configured ZooKeeper url and account root, and marking this instance
 * online. Each CuratorFramework gets one ephemeral instance node, cached in a concurrent map, so
 * repeated locks on a client register only once per JVM. isInstanceAlive asks every configured
 * server, since registrations are made per server.
 */
package kd.bos.dlock;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.dlock.config.DLockConfig;
import kd.bos.dlock.curator.ZookeeperClientSplit;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.nodes.PersistentNode;
import org.apache.zookeeper.CreateMode;

public final class DLockUtil {

    /**
     * Package-visible so AbstractDLock reads the same setting.
     */
    static final String DLOCK_ACCOUNT_ID = "DLock.accountId";

    private static final String ZK_LOCK_ROOT = "/dlock/";

    /**
     * 在线实例的临时节点，在锁的根路径之外，清理时不会删除
     */
    static final String INSTANCE_ROOT = "/dlockinstances/";

    /**
     * computeIfAbsent on the concurrent map lets concurrent first locks on one client start only
     * one node.
     */
    private static final Map<CuratorFramework, PersistentNode> INSTANCE_NODES = new ConcurrentHashMap<>();

    /**
     * Resolved on first use and then reused for the life of the process.
     */
    private static String hostAddress;

    private DLockUtil() {
    }

    public static String getHostAddress() {
        if (hostAddress == null) {
            try {
                hostAddress = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                // When the local host name cannot be resolved, the loopback address is used so
                // lock values still carry an address.
                DisCardUtil.discard();
                hostAddress = InetAddress.getLoopbackAddress().getHostAddress();
            }
        }
        return hostAddress;
    }

    public static String getFullPath(String rootPath, String lockPath) {
        // A trailing slash on the root is dropped and a single slash joins the parts: ("/dlock/",
        // "job") gives /dlock/job, and an empty lockPath gives the root plus "/", e.g.
        // /dlock/redistest/, the prefix RedisLocker lists keys by.
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        return lockPath.startsWith("/") ? rootPath + lockPath : rootPath + '/' + lockPath;
    }

    /**
     * 分片时为多个以'|'分隔的zk地址
     */
    public static String getZookeeperUrl() {
        return ConfigurationUtil.getString(DLockConfig.DLOCK_STORE_ZOOKEEPER);
    }

    public static String getZKLockRootPath(boolean withAccount) {
        String accountId = ConfigurationUtil.getString(DLOCK_ACCOUNT_ID);
        // The account is appended without a trailing slash: account zktest gives /dlock/zktest,
        // while no account or withAccount false gives /dlock/.
        return withAccount && accountId != null ? ZK_LOCK_ROOT + accountId : ZK_LOCK_ROOT;
    }

    /**
     * 本实例在该zk上登记为在线(临时节点，重连后重建)，在第一次加锁之前
     */
    static void registerInstance(CuratorFramework client) {
        INSTANCE_NODES.computeIfAbsent(client, zk -> {
            // The node lives at INSTANCE_ROOT plus this instance id and holds the host address;
            // being ephemeral, it disappears when the session ends.
            PersistentNode node = new PersistentNode(zk, CreateMode.EPHEMERAL, false,
                INSTANCE_ROOT + Instance.getInstanceId(), getHostAddress().getBytes());
            node.start();
            try {
                // A wait that times out still returns the node and lets locking go on; only an
                // interrupt aborts, and then the exception leaves computeIfAbsent without storing
                // an entry, so the next call tries again.
                node.waitForInitialCreate(DLockConfig.getAcquiredTimeoutMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before wrapping so callers can still see it.
                Thread.currentThread().interrupt();
                throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
            }
            return node;
        });
    }

    /**
     * 实例在任一zk上登记为在线时为true
     */
    public static boolean isInstanceAlive(String instanceId) throws Exception {
        // A new split is built from the current url on each call; the first server holding the
        // node answers true, and an error from any server propagates.
        for (CuratorFramework client : new ZookeeperClientSplit(getZookeeperUrl()).getClients()) {
            if (client.checkExists().forPath(INSTANCE_ROOT + instanceId) != null) {
                return true;
            }
        }
        return false;
    }
}
