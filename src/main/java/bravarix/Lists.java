package bravarix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class Lists {

    /**
     * A new list holding the collection's elements in its iteration order.
     */
    static <T> List<T> toList(Collection<T> collection) {
        return new ArrayList<>(collection);
    }
}
