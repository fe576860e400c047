/*
 * Runs as a background thread that, once per minute, checks a Quartz cron schedule from
 * DLockConfig and, when a fire time falls inside the current minute, deletes Zookeeper lock nodes
 * for every lock account. run drives the loop and the timing, fireClean picks the clients and
 * account root paths, and deleteLeafChildrenPath removes each subtree depth-first through
 * deletePath. Parsed triggers are cached per expression in cronMap. Errors during cleaning are
 * swallowed, so the loop keeps going.
 */
package kd.bos.dlock.service;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockType;
import kd.bos.dlock.DLockUtil;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.dlock.curator.ZookeeperClientSplit;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLockCleanThread extends Thread {

	private static final Logger log = LoggerFactory.getLogger(DLockCleanThread.class);
	private static final String DIR_SPLIT = "/";

	/**
	 * Keyed by the raw expression text, so an invalid expression is checked once and then keeps
	 * mapping to the trigger built from the default cron.
	 */
	private final Map<String, CronTrigger> cronMap = new ConcurrentHashMap<>(2);

	public DLockCleanThread(String threadName){
		super(threadName);
	}

	@Override
	public void run() {
		long minuteTS = 60 * 1000L;
		// Each round checks the window from beginTime to one minute later; at 10:00:37 beginTime
		// is 10:00:00, and the clean fires if the next fire time after 10:00 is no later than
		// 10:01.
		ZonedDateTime beginTime = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		ZonedDateTime nextBeginTime;
		while (!Thread.interrupted()) {
			String cleanCronExpression = DLockConfig.getCleanCron();
			// 将cron表达式缓存起来，只在初次使用时解析一次
			CronTrigger cronTrigger = cronMap.computeIfAbsent(cleanCronExpression, k -> {
				String cronExpress = k;
				if (!CronExpression.isValidExpression(cronExpress)) {
					cronExpress = "0 0 1 5,10,15,20,25 * ?";
					log.warn("DLock cleanCronExpression invalid,use default cron:" + cronExpress);
				}
				return TriggerBuilder.newTrigger().withIdentity("DLockCleanCronExpress").withSchedule(CronScheduleBuilder.cronSchedule(cronExpress)).build();
			});
			long ts = System.currentTimeMillis();
			nextBeginTime = beginTime.plusMinutes(1);
			// 根据cron表达式要求，判断是否需要触发清理，但精度只有分钟，秒部分无效
			Date fireTime = cronTrigger.getFireTimeAfter(Date.from(beginTime.toInstant()));
			if (!fireTime.after(Date.from(nextBeginTime.toInstant()))) {
				fireClean();
			}
			// Windows advance by exactly one minute whatever time has passed, so a round that
			// overruns skips its sleep and the next rounds still check each minute in turn.
			beginTime = nextBeginTime;
			// 休眠本轮一分钟内剩余的时间
			ts = minuteTS + ts - System.currentTimeMillis();
			if (ts > 0 && !sleepRound(ts)) {
				break;
			}
		}
	}

	/**
	 * Returns false on interrupt so run breaks; the exception clears the interrupt flag, so the
	 * while condition alone would not see it.
	 */
	private boolean sleepRound(long ts) {
		try {
			Thread.sleep(ts);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	private void fireClean() {
		// Cleaning happens only when version-2 locking, cleaning and the zookeeper lock type are
		// all set; otherwise the round does nothing.
		if (DLockConfig.isdLockVersion2() && DLockConfig.dLockCleanEnable() && DLockType.zookeeper == DLockConfig.getDLockType()) {
			DLock dLock = DLock.create("dLockClean");
			String[] lockAccountIds = ((AbstractDLock) dLock).getLockAccountIds();
			ZookeeperClientSplit zkClient = new ZookeeperClientSplit(DLockUtil.getZookeeperUrl());
			if (lockAccountIds.length > 0) {
				for (CuratorFramework client : zkClient.getClients()) {
					for (String accountId : lockAccountIds) {
						String path = DLockUtil.getZKLockRootPath(false) + accountId;
						if (null != path) {
							try {
								deleteLeafChildrenPath(client, path);
							} catch (Exception e) {
								log.warn("DLock clean failed:" + e.getMessage(), e);
								DisCardUtil.discard();
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Children are removed before the node itself; any error, such as a node that is already gone,
	 * silently ends this branch.
	 */
	private void deleteLeafChildrenPath(CuratorFramework client, String path) {
		if (path != null) {

			try {
				List<String> childrenKeys = client.getChildren().forPath(path);
				if (!childrenKeys.isEmpty()) {
					// 递归删除子节点
					for (String childrenKey : childrenKeys) {
						String childrenPath = path + DIR_SPLIT + childrenKey;
						deleteLeafChildrenPath(client, childrenPath);
					}
				}

				// 删除自身
				deletePath(client, path);
			} catch (Exception e) {
				DisCardUtil.discard();
			}
		}
	}


	private void deletePath(CuratorFramework client, String path) {

		try {
			// guaranteed makes Curator keep retrying a delete that fails on connection, and
			// deletingChildrenIfNeeded also removes children created after the listing; the 50 ms
			// pause spaces out the deletes.
			client.delete().guaranteed().deletingChildrenIfNeeded().forPath(path);
			Thread.sleep(50);
		} catch (Exception e) {
			DisCardUtil.discard();
		}
	}
}
