/*
 * A Revision that stands for exactly one commit. Its display name is the commit's full hex id, and
 * two such revisions are equal, with equal hashes, when their wrapped commits have the same id.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * The revision of one commit.
 */
public final class CommitRevision extends Revision {

    @NotNull
    private final Commit commit;

    public CommitRevision(@NotNull Commit commit) {
        this.commit = commit;
    }

    @NotNull
    public Commit getCommit() {
        return commit;
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return ObjectIds.unwrap(commit).name();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CommitRevision && ((CommitRevision) obj).commit.equals(commit);
    }

    @Override
    public int hashCode() {
        return commit.hashCode();
    }
}
