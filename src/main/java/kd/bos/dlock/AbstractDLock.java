/*
 * Shared base of the lock implementations: keeps the key and holder description each lock is built
 * with, and reports the configured account, if any, as the lock's only account.
 */
package kd.bos.dlock;

import kd.bos.util.ConfigurationUtil;

public abstract class AbstractDLock implements DLock {

    protected final String key;

    protected final String lockDesc;

    protected AbstractDLock(String key, String lockDesc) {
        this.key = key;
        this.lockDesc = lockDesc;
    }

    /**
     * 本进程的锁所在的账套，未配置DLock.accountId时为空
     */
    public String[] getLockAccountIds() {
        String accountId = ConfigurationUtil.getString(DLockUtil.DLOCK_ACCOUNT_ID);
        return accountId == null ? new String[0] : new String[] {accountId};
    }
}
