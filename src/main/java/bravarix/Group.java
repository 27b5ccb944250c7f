package bravarix;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a set of selectable blame entries.
 * <p>Groups represent ambiguity of the blame operation.</p>
 */
public final class Group extends TreeNode {

    //  State

    private final List/*Entry*/ entries;
    private String selectedId;

    public Group() {
        entries = new LinkedList();
    }

    @Override
    void accept(final @NotNull TreeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public int size(final boolean added) {
        int result = 0;
        for (final Iterator i = entries.iterator(); i.hasNext();) {
            final Sized entry = (Sized)i.next();
            final int size = entry.size(added);
            result = Math.max(result, size);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Only the entries take part in equality, so groups that differ only in selection are
        // equal.
        return entries.hashCode();
    }

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Group that = (Group)o;
        if (!entries.equals(that.entries)) {
            return false;
        }
        return true;
    }

    public void forEachEntry(final @NotNull TreeVisitor visitor) {
        for (final Iterator i = entries.iterator(); i.hasNext();) {
            final Entry entry = (Entry)i.next();
            visitor.visit(entry);
        }
    }

    /**
     * An entry may belong to only one group. The first entry added becomes the selection.
     */
    public void add(final @NotNull Entry entry) {
        Check.assertTrue(entry.getParent() == null);
        entry.setParent(this);
        entries.add(entry);
        ensureSelection();
    }

    /**
     * @return An immutable list of entries belonging to this group.
     */
    public List/*Entry*/ getEntries() {
        // A read-only view; changes to the group show through it.
        return Collections.unmodifiableList(entries);
    }


    /**
     * @return The id of the selected entry.
     */
    @NotNull
    public String getSelectedId() {
        return selectedId;
    }

    /**
     * Selects the given id in the group.
     *
     * @param id An id of one of the group's entries.
     * @throws InvalidIdException The specified id does not belong to one of the group's entries.
     *
     * @see #forEachEntry(TreeVisitor)
     */
    public void setSelectedId(final @NotNull String id) {
        // The id is compared with equals against each entry's id; the first match is selected.
        for (final Iterator i = entries.iterator(); i.hasNext();) {
            final Entry child = (Entry)i.next();
            if (id.equals(child.id)) {
                selectedId = id;
                return;
            }
        }
        throw new InvalidIdException("invalid id " + id);
    }

    /**
     * Removes all entries that are not marked as kept.
     *
     * @return Whether this group has any entries left.
     */
    final boolean pruneUnkept() {
        // Removals are collected first and applied after the loop, so the iterated list is not
        // modified during iteration.
        final Set/*Entry*/ toRemove = new HashSet();
        for (final Iterator i = entries.iterator(); i.hasNext();) {
            final Entry entry = (Entry)i.next();
            if (!entry.isKept()) {
                toRemove.add(entry);
                //  Update selection
                if (selectedId != null && Objects.equals(selectedId, entry.id)) {
                    selectedId = null;
                }
            }
        }
        entries.removeAll(toRemove);
        // If the selected entry was removed, the first remaining entry becomes selected. If none
        // remain, the selection stays null.
        ensureSelection();
        return entries.size() > 0;
    }

    private void ensureSelection() {
        if (selectedId == null && entries.size() > 0) {
            selectedId = ((Entry) entries.get(0)).id;
        }
    }
}
