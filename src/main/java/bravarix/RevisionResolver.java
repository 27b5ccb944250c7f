package bravarix;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

final class RevisionResolver {

    /**
     * The commit id of a CommitRevision; other revisions fail with ClassCastException.
     */
    @NotNull
    static ObjectId toObjectId(@NotNull Revision revision) {
        return ObjectIds.unwrap(((CommitRevision) revision).getCommit());
    }
}
