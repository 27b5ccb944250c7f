/*
 * Wraps another visitor and forwards every node to it, also appending each visited Section to the
 * caller's items list. For a group, the delegate first sees the group itself and then each of its
 * entries through this visitor.
 */
package bravarix;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Passes all nodes through to a delegate visitor and collects the visited sections.
 */
class CollectingVisitor implements TreeVisitor {

    final TreeVisitor delegate;
    final List items;
    final Section section;

    CollectingVisitor(final Section section, final TreeVisitor delegate, final List items) {
        this.section = section;
        this.delegate = delegate;
        this.items = items;
    }

    @Override
    public void visit(final @NotNull Entry entry) {
        delegate.visit(entry);
    }

    @Override
    public void visit(final @NotNull Section child) {
        delegate.visit(child);
        // Sections are added only after the delegate has handled them, and only sections reach the
        // list.
        items.add(child);
    }

    @Override
    public void visit(final @NotNull Group group) {
        delegate.visit(group);
        final List<Entry> entries = group.getEntries();
        for (final Entry entry : entries) {
            // This goes through this visitor's visit(Entry), so entries are forwarded but never
            // collected.
            visit(entry);
        }
    }
}
