package bravarix;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

public final class ObjectIds {

    /**
     * Copies the id, so a RevObject passed in is not kept.
     */
    @NotNull
    public static Commit wrap(@NotNull ObjectId id) {
        return new Commit(id.copy());
    }

    @NotNull
    public static ObjectId unwrap(@NotNull Commit commit) {
        return commit.id;
    }
}
