// Stand-in for the platform's Redis tracker: counts the clients handed out and the thread that took the last.
package kd.bos.redis;

import java.util.concurrent.atomic.AtomicLong;

public final class RedisTracker {

    private static final AtomicLong TRACKED = new AtomicLong();
    private static volatile String lastThread;

    private RedisTracker() {
    }

    public static JedisClient track(JedisClient client) {
        TRACKED.incrementAndGet();
        lastThread = Thread.currentThread().getName();
        return client;
    }

    public static String getTrackMessage() {
        return "clients handed out: " + TRACKED.get() + ", last to thread " + lastThread;
    }
}
