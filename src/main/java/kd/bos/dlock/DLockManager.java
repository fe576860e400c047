/*
 * Creates locks by path, and lists, inspects, force-unlocks or clears stored locks.
 */
package kd.bos.dlock;

import java.util.Map;

public interface DLockManager {

    DLock createLock(String lockPath, String lockDesc, boolean reentrant);

    Map<String, DLockInfo> getAllLockInfo();

    DLockInfo getLockInfo(String key);

    void forceUnlock(String... keys);

    void forceClear(String... keys);
}
