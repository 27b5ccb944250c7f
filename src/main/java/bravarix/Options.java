package bravarix;

/**
 * Options for opening a file or program.
 */
public final class Options {
}
