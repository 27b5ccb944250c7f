/*
 * Pairs a revision with a path as an immutable value. It does not override equals or hashCode, so
 * two States compare by identity.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A path tracked by HistoryWalker from a head revision.
 */
public final class State {

    @NotNull
    private final Revision revision;

    @NotNull
    private final Settings path;

    public State(@NotNull Revision revision, @NotNull Settings path) {
        this.revision = revision;
        this.path = path;
    }

    @NotNull
    public Revision getRevision() {
        return revision;
    }

    @NotNull
    public Settings getPath() {
        return path;
    }
}
