package bravarix;

/**
 * Creates an object for the given one.
 */
public interface ObjectFactory {
    Object createObject(Object value);
}
