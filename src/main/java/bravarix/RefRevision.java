/*
 * Names a revision by a ref name that is held exactly as given. Two instances are equal exactly
 * when their names are equal, so every call to of gives a new but interchangeable object. The
 * display name, and so toString, is that bare name.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * The revision a ref names, such as HEAD or a branch.
 */
public final class RefRevision extends Revision {

    /**
     * Both constants are built through of, so they equal any RefRevision made later with the same
     * name.
     */
    public static final RefRevision HEAD = of("HEAD");

    /**
     * The remote's default branch.
     */
    public static final RefRevision DEFAULT = of("refs/remotes/origin/HEAD");

    @NotNull
    private final String refName;

    private RefRevision(@NotNull String refName) {
        this.refName = refName;
    }

    @NotNull
    public static RefRevision of(@NotNull String refName) {
        return new RefRevision(refName);
    }

    @NotNull
    public String getRefName() {
        return refName;
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return refName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RefRevision && ((RefRevision) obj).refName.equals(refName);
    }

    @Override
    public int hashCode() {
        return refName.hashCode();
    }
}
