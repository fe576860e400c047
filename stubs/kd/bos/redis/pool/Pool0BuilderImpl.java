// Stand-in for the platform's Redis pool builder: one Jedis pool for each url "host:port".
package kd.bos.redis.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public final class Pool0BuilderImpl {

    private static final Map<String, Pool0<Jedis>> POOLS = new ConcurrentHashMap<>();

    private Pool0BuilderImpl() {
    }

    public static Pool0<Jedis> getPool(String url) {
        return POOLS.computeIfAbsent(url, key -> {
            HostAndPort address = HostAndPort.from(key.trim());
            return new JedisPool(address.getHost(), address.getPort())::getResource;
        });
    }
}
