/*
 * For each command-line key, creates a lock in the configured store, tries it, unlocks at once on
 * success and prints the outcome with the store type.
 */
import kd.bos.dlock.DLock;
import kd.bos.dlock.config.DLockConfig;

/**
 * 示例：按-DDLock.type创建分布式锁，对每个参数key加锁再解锁
 */
public class DLockExample {

    public static void main(String[] args) {
        for (String key : args) {
            DLock lock = DLock.create(key);
            // Gives up after 5000 ms while another holder keeps the key.
            if (lock.tryLock(5000)) {
                System.out.println(DLockConfig.getDLockType() + " lock " + key + ": locked");
                lock.unlock();
                System.out.println(DLockConfig.getDLockType() + " lock " + key + ": unlocked");
            } else {
                System.out.println(DLockConfig.getDLockType() + " lock " + key + ": busy, not locked");
            }
        }
    }
}
