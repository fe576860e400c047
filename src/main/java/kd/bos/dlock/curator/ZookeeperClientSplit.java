/*
 * Selects ZooKeeper clients for locks: when balance config enables splitting, the connection
 * string is split on '|' into server groups and each lock path is mapped to one by hash; otherwise
 * one group is used.
 */
package kd.bos.dlock.curator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dlock.ClientSplit;
import kd.bos.dlock.config.BalanceConfig;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ZookeeperClientSplit extends ClientSplit {

	public ZookeeperClientSplit(String connectString) {
		if (BalanceConfig.get().isZkSplit()) {
			// For example, "a:2181|b:2181" gives two groups.
			urls = connectString.split("\\|");
			split = true;
		} else {
			urls = new String[] { connectString };
			split = false; 
		}
	}

	/**
	 * Returns one client per group, in split order.
	 */
	public List<CuratorFramework> getClients() {
		List<CuratorFramework> clients = new ArrayList<>(urls.length);
		for (String url : urls) {
			clients.add(ZKFactory.getZKClient(url));
		}
		return clients;
	}
	
	public CuratorFramework getBalanceClient(String lockPath) {
		// For example, a hash of 7 with two groups picks urls[1]; the same path always maps to the
		// same group.
		String url = split ? urls[hashAlgorithm(lockPath) % urls.length] : urls[0];
		return ZKFactory.getZKClient(url);
	}

}
