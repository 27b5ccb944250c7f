package bravarix;

/**
 * Settings read from system properties.
 */
final class Config {

    static boolean getBoolean(String key, boolean def) {
        final String value = System.getProperty(key);
        return value != null ? Boolean.parseBoolean(value) : def;
    }
}
