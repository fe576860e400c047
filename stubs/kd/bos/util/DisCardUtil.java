// Stand-in for the platform's DisCardUtil: marks an exception that is dropped on purpose.
package kd.bos.util;

public final class DisCardUtil {

    private DisCardUtil() {
    }

    public static void discard() {
        // nothing to do: the call only marks the place
    }
}
