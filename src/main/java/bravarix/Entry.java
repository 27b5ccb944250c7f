package bravarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One blame entry: count lines from start, added or removed in the commit with the id.
 */
public final class Entry implements Sized {

    @NotNull
    final String id;

    private final boolean added;
    private final int start;
    private final int count;

    private boolean kept;
    private Group parent;

    public Entry(@NotNull String id, boolean added, int start, int count) {
        this.id = id;
        this.added = added;
        this.start = start;
        this.count = count;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public boolean isAdded() {
        return added;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }

    /**
     * Entries that are not kept leave their group when it is pruned.
     */
    public boolean isKept() {
        return kept;
    }

    public void setKept(boolean kept) {
        this.kept = kept;
    }

    @Nullable
    public Group getParent() {
        return parent;
    }

    void setParent(@Nullable Group parent) {
        this.parent = parent;
    }

    /**
     * The line count for the side the entry is on, else 0.
     */
    @Override
    public int size(boolean added) {
        return added == this.added ? count : 0;
    }
}
