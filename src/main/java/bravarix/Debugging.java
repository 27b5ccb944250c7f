package bravarix;

final class Debugging {

    /**
     * Strict mode, set by the system property bravarix.strict.
     */
    static boolean strict = Config.getBoolean("bravarix.strict", false);

    /**
     * The object's class and identity, such as NodeCache@1b6d3586.
     */
    static String describe(Object object) {
        return object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }
}
