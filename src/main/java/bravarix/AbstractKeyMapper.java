package bravarix;

/**
 * Maps objects to string keys.
 */
abstract class AbstractKeyMapper {

    protected abstract String toKey(Object o);
}
