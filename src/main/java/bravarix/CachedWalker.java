/*
 * Pairs a node cache with one fixed node source, so a walk needs only the roots and a visitor.
 */
package bravarix;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class CachedWalker {

    @NotNull
    private final NodeCache cache;

    @NotNull
    private final NodeSource nodeSource;

    public CachedWalker(@NotNull NodeCache cache, @NotNull NodeSource nodeSource) {
        this.cache = cache;
        this.nodeSource = nodeSource;
    }

    public void walk(@NotNull Collection roots, @NotNull NodeVisitor visitor) {
        cache.walk(roots, visitor, nodeSource);
    }

}
