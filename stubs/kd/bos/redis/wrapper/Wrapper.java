// Stand-in for the platform's Redis wrapper: a pooled Jedis as a JedisClient.
package kd.bos.redis.wrapper;

import kd.bos.redis.JedisClient;

import redis.clients.jedis.Jedis;

public final class Wrapper {

    private Wrapper() {
    }

    public static JedisClient wrap(Object resource) {
        return new JedisClient((Jedis) resource);
    }
}
