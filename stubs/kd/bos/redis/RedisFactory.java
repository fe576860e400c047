// Stand-in for the platform's Redis factory: a client from the pool of the url "host:port".
package kd.bos.redis;

import kd.bos.redis.pool.Pool0BuilderImpl;
import kd.bos.redis.wrapper.Wrapper;

public final class RedisFactory {

    private RedisFactory() {
    }

    public static JedisClient getJedisClient(String url) {
        return RedisTracker.track(Wrapper.wrap(Pool0BuilderImpl.getPool(url).getResource()));
    }
}
