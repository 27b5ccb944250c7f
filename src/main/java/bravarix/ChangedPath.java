/*
 * An immutable value that DiffWalker passes to a ChangedPathHandler for each reported path. It
 * holds the two revisions compared, the path as Settings and as raw bytes, the file mode of the
 * head tree, a status, and the rename or copy match when there is one. The old revision is null
 * when the walk had no base commits. It is also null when a path that was renamed away is reported
 * again as added.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChangedPath {

    @Nullable
    private final Revision oldRevision;
    /**
     * Always the head revision of the walk, including for DELETED paths, where the file exists
     * only in the base.
     */
    @NotNull
    private final Revision newRevision;
    @NotNull
    private final Settings path;
    private final byte[] rawPath;
    private final FileModeType fileMode;
    @NotNull
    private final ChangeStatus status;
    /**
     * Set only when the path matched as the target of a rename or copy, so it is non-null exactly
     * for RENAMED and COPIED statuses.
     */
    @Nullable
    private final RenameInfo renameInfo;

    public ChangedPath(@Nullable Revision oldRevision,
                       @NotNull Revision newRevision,
                       @NotNull Settings path,
                       @NotNull byte[] rawPath,
                       FileModeType fileMode,
                       @NotNull ChangeStatus status,
                       @Nullable RenameInfo renameInfo) {
        this.oldRevision = oldRevision;
        this.newRevision = newRevision;
        this.path = path;
        this.rawPath = rawPath;
        this.fileMode = fileMode;
        this.status = status;
        this.renameInfo = renameInfo;
    }

    /**
     * Joins path, status, old revision and new revision, separated by " '". A null old revision is
     * appended as the text null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(" '");
        sb.append(status);
        sb.append(" '");
        sb.append(oldRevision);
        sb.append(" '");
        sb.append(newRevision);
        return sb.toString();
    }

    @NotNull
    public ChangeStatus getStatus() {
        return this.status;
    }

    @NotNull
    public Settings getPath() {
        return this.path;
    }

    @Nullable
    public Revision getOldRevision() {
        return this.oldRevision;
    }

    @NotNull
    public Revision getNewRevision() {
        return this.newRevision;
    }

    @Nullable
    public RenameInfo getRenameInfo() {
        return this.renameInfo;
    }
}
