// Stand-in for the platform's configuration centre client: settings are JVM system properties,
// and set() is the change that a configuration centre would push at run time.
package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ConfigurationUtil {

    private static final Map<String, List<Consumer<String>>> OBSERVERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        OBSERVERS.getOrDefault(key, Collections.emptyList()).forEach(observer -> observer.accept(value));
    }

    public static void observeString(String key, String defaultValue, Consumer<String> consumer) {
        observe(key, defaultValue, consumer, value -> value);
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> consumer) {
        observe(key, defaultValue, consumer, Boolean::valueOf);
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> consumer) {
        observe(key, defaultValue, consumer, Integer::valueOf);
    }

    public static void observeLong(String key, long defaultValue, Consumer<Long> consumer) {
        observe(key, defaultValue, consumer, Long::valueOf);
    }

    private static <T> void observe(String key, T defaultValue, Consumer<T> consumer, Function<String, T> parser) {
        Consumer<String> observer = value -> consumer.accept(value == null ? defaultValue : parser.apply(value.trim()));
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
        observer.accept(getString(key));
    }
}
