/*
 * Picks which Redis url serves a lock path. When the balance config enables splitting, the url
 * string is cut on '|' and a hash of the path chooses one entry; otherwise the whole string is the
 * only url. getClients opens one client per url for calls that must scan all of them.
 */
package kd.bos.dlock.redis;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dlock.ClientSplit;
import kd.bos.dlock.config.BalanceConfig;
import kd.bos.redis.JedisClient;

public class RedisClientSplit extends ClientSplit {

    public RedisClientSplit(String url) {
        if (BalanceConfig.get().isRedisSplit()) {
            // With splitting on, "a|b" yields two urls; with it off, the string is kept whole, so
            // any '|' stays inside the single url.
            this.urls = url.split("\\|");
            this.split = true;
        } else {
            this.urls = new String[] {url};
            this.split = false;
        }
    }

    public List<JedisClient> getClients() {
        List<JedisClient> clients = new ArrayList<>(urls.length);
        for (String url : urls) {
            clients.add(RedisLockManager.getOrCreate(url));
        }
        return clients;
    }

    public JedisClient getBalanceClient(String lockPath) {
        String url;
        if (split) {
            int index = hashAlgorithm(lockPath) % urls.length;
            url = urls[index];
        } else {
            url = urls[0];
        }
        return RedisLockManager.getOrCreate(url);
    }
}
