// Stand-in for the platform's trace span: closing it logs how long it was open.
package kd.bos.trace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TraceSpan implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(TraceSpan.class);

    private final String type;
    private final String name;
    private final long start = System.nanoTime();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {
        log.debug("{}.{} took {} ms", type, name, (System.nanoTime() - start) / 1000000L);
    }
}
