package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A revision named by a commit or by a ref.
 */
public abstract class Revision {

    @NotNull
    public abstract String getDisplayName();

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public String toString() {
        return getDisplayName();
    }
}
