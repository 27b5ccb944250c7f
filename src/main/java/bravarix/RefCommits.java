package bravarix;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RefCommits {

    /**
     * The commit the ref points at, an annotated tag peeled; null for an unborn ref or one that
     * points at no commit.
     */
    @Nullable
    static Commit fromRef(@NotNull Repository repository, @NotNull Ref ref) throws IOException {
        if (ref.getObjectId() == null) {
            return null;
        }
        final Ref peeled = repository.getRefDatabase().peel(ref);
        final ObjectId id = peeled.getPeeledObjectId() != null ? peeled.getPeeledObjectId() : peeled.getObjectId();
        try (RevWalk walk = new RevWalk(repository)) {
            return walk.parseAny(id) instanceof RevCommit ? ObjectIds.wrap(id) : null;
        }
    }
}
