/*
 * Holds one detected rename or copy as an old and a new path plus a flag, and prints it as text
 * such as "a/x renamed to a/y".
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A rename or a copy of one path to another.
 */
public final class RenameInfo {

    @NotNull
    private final Settings oldPath;

    @NotNull
    private final Settings newPath;

    /**
     * Only picks the verb in toString; false means a rename.
     */
    private final boolean copy;

    RenameInfo(@NotNull Settings oldPath, @NotNull Settings newPath, boolean copy) {
        this.oldPath = oldPath;
        this.newPath = newPath;
        this.copy = copy;
    }

    public boolean isCopy() {
        return copy;
    }

    @NotNull
    public Settings getOldPath() {
        return oldPath;
    }

    @NotNull
    public Settings getNewPath() {
        return newPath;
    }

    @Override
    public String toString() {
        return oldPath + (copy ? " copied to " : " renamed to ") + newPath;
    }
}
