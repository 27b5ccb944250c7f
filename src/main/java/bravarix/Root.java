package bravarix;

/**
 * What a walk or a cache update starts from.
 */
public interface Root {
}
