/*
 * Holds server urls, a split flag and the path hash used to choose a server.
 */
package kd.bos.dlock;

/**
 * 多个服务器时，按锁路径的哈希把锁分到其中一个服务器
 */
public abstract class ClientSplit {

    protected String[] urls;

    protected boolean split;

    /**
     * 非负的哈希值，同一锁路径在每个进程中都分到同一个服务器
     */
    protected int hashAlgorithm(String key) {
        return key.hashCode() & Integer.MAX_VALUE;
    }
}
