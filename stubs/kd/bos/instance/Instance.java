// Stand-in for the platform's Instance: the id of this running instance is the JVM's pid@host.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public final class Instance {

    private static final String INSTANCE_ID = ManagementFactory.getRuntimeMXBean().getName();

    private Instance() {
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
