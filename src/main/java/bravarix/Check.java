package bravarix;

/**
 * Checks that are always on, unlike Java's assert: a false condition or a null value throws.
 */
final class Check {

    static void isTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Check failed");
        }
    }

    static void assertTrue(boolean condition) {
        isTrue(condition);
    }

    static void check(boolean condition) {
        isTrue(condition);
    }

    static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException("Check failed: null value");
        }
        return value;
    }

    static <T> T requireNonNull(T value) {
        return notNull(value);
    }
}
