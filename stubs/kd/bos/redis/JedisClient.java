// Stand-in for the platform's Redis client: a pooled Jedis connection with the commands that
// bos-dlock calls; close() gives the connection back to its pool.
package kd.bos.redis;

import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class JedisClient implements AutoCloseable {

    private final Jedis jedis;

    public JedisClient(Jedis jedis) {
        this.jedis = jedis;
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public String set(String key, String value, SetParams params) {
        return jedis.set(key, value, params);
    }

    public String setex(String key, long seconds, String value) {
        return jedis.setex(key, seconds, value);
    }

    public boolean exists(String key) {
        return jedis.exists(key);
    }

    public long del(String key) {
        return jedis.del(key);
    }

    public Set<String> keys(String pattern) {
        return jedis.keys(pattern);
    }

    public Object eval(String script, List<String> keys, List<String> args) {
        return jedis.eval(script, keys, args);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
