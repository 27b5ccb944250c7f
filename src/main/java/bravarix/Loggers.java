package bravarix;

/**
 * Makes Loggers by name.
 */
final class Loggers {

    static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
