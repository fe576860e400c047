/*
 * Keeps two boolean flags, the ZooKeeper and Redis split switches, on one shared instance.
 * Configuration observers registered at class load write these fields, and callers read the
 * current values through get().
 */
package kd.bos.dlock.config;

import kd.bos.util.ConfigurationUtil;

public final class BalanceConfig {

	private static final BalanceConfig INSTANCE = new BalanceConfig();

	private static final String DLOCK_ZOOKEEPER_SPLIT = "DLock.zookeeper.split";
	private static final String DLOCK_REDIS_SPLIT = "DLock.redis.split";

	private boolean zkSplit = false;

	private boolean redisSplit = false;

	static {
		// Both flags start as false and stay false until an observer delivers a value.
		ConfigurationUtil.observeBoolean(DLOCK_ZOOKEEPER_SPLIT, false, value -> INSTANCE.zkSplit = value);
		ConfigurationUtil.observeBoolean(DLOCK_REDIS_SPLIT, false, value -> INSTANCE.redisSplit = value);
	}

	public static BalanceConfig get() {
		return INSTANCE;
	}

	public boolean isZkSplit() {
		return this.zkSplit;
	}

	public boolean isRedisSplit() {
		return this.redisSplit;
	}
}
