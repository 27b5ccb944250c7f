package bravarix;

/**
 * The opened node database no longer matches its files; the update retries with a new one.
 */
public class StaleCacheException extends RuntimeException {
}
