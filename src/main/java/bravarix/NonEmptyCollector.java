package bravarix;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Collects children of a node during pruning.
 */
class NonEmptyCollector implements TreeVisitor {

    final List items;
    final Section section;

    NonEmptyCollector(final Section section, final List items) {
        this.section = section;
        this.items = items;
    }

    @Override
    public void visit(final @NotNull Entry entry) {
        //  We use this collector only for prunning of groups and sections,
        //  but we do not prune entries.
        throw new UnsupportedOperationException("unexpected item");
    }

    @Override
    public void visit(final @NotNull Section child) {
        // Empty sections are dropped from the collected items.
        if (!child.isEmpty()) {
            items.add(child);
        }
    }

    @Override
    public void visit(final @NotNull Group group) {
        // Pruning happens as a side effect of this check, so every visited group loses its unkept
        // entries.
        if (group.pruneUnkept()) {
            items.add(group);
        }
    }
}
