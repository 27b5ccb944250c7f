/*
 * Refers to a tree through an optional commit and an optional revision. The constructor accepts
 * either or both as null.
 */
package bravarix;

import org.jetbrains.annotations.Nullable;

/**
 * Names a tree by a commit or by a revision.
 */
public final class TreeRef {

    @Nullable
    private final Commit commit;

    @Nullable
    private final Revision revision;

    public TreeRef(@Nullable Commit commit, @Nullable Revision revision) {
        this.commit = commit;
        this.revision = revision;
    }

    @Nullable
    public Commit getCommit() {
        return commit;
    }

    @Nullable
    public Revision getRevision() {
        return revision;
    }

    /**
     * Prefers the commit's hex id; with no commit it prints the revision, or "null" when both are
     * absent.
     */
    @Override
    public String toString() {
        return commit != null ? ObjectIds.unwrap(commit).name() : String.valueOf(revision);
    }
}
