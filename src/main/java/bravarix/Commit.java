package bravarix;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

/**
 * The id of a commit, or of a tree. Made and read through ObjectIds; equal by id.
 */
public final class Commit {

    @NotNull
    final ObjectId id;

    Commit(@NotNull ObjectId id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Commit && ((Commit) obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
