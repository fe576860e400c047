// Stand-in for the platform's tracing: a span only logs its duration when it is closed.
package kd.bos.trace;

public final class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
