// Stand-in for the platform's Redis pool: hands out pooled connections.
package kd.bos.redis.pool;

public interface Pool0<T> {

    T getResource();
}
