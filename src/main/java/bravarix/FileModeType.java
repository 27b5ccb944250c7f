package bravarix;

import org.eclipse.jgit.lib.FileMode;

/**
 * The kind of a tree entry.
 */
public enum FileModeType {
    REGULAR,
    EXECUTABLE,
    SYMLINK,
    GITLINK,
    TREE,
    MISSING;

    /**
     * Modes that are none of the others count as REGULAR.
     */
    static FileModeType of(FileMode mode) {
        if (mode == FileMode.EXECUTABLE_FILE) {
            return EXECUTABLE;
        }
        if (mode == FileMode.SYMLINK) {
            return SYMLINK;
        }
        if (mode == FileMode.GITLINK) {
            return GITLINK;
        }
        if (mode == FileMode.TREE) {
            return TREE;
        }
        return mode == FileMode.MISSING ? MISSING : REGULAR;
    }
}
