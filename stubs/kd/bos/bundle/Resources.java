// Stand-in for the platform's multi-language resources: the messages of a project are read from
// <project>.properties (UTF-8) on the class path and formatted with String.format.
package kd.bos.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Resources {

    private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

    private Resources() {
    }

    public static String get(String project, String key, String defaultValue, Object... args) {
        return String.format(bundle(project).getProperty(key, defaultValue), args);
    }

    public static String getString(String project, String key, Object... args) {
        return get(project, key, key, args);
    }

    private static Properties bundle(String project) {
        return BUNDLES.computeIfAbsent(project, name -> {
            Properties messages = new Properties();
            try (InputStream in = Resources.class.getResourceAsStream("/" + name + ".properties")) {
                if (in != null) {
                    messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return messages;
        });
    }
}
