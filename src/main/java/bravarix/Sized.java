package bravarix;

/**
 * Something with a size in lines, counted for added or for removed lines.
 */
public interface Sized {
    int size(boolean added);
}
