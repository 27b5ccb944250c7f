/*
 * Appends a compact text form of a tree to the shared builder. Sections become parentheses around
 * their children, and groups become brackets around their entries.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * Computes a simple textual representation of a tree.
 */
class TextVisitor implements TreeVisitor {

    final StringBuilder builder;
    final Section section;

    TextVisitor(final Section section, final StringBuilder builder) {
        this.section = section;
        this.builder = builder;
    }

    @Override
    public void visit(final @NotNull Entry entry) {
        // For example, an added entry with start 3, count 2 and id abc yields "+3x2:abc " with a
        // trailing space.
        builder.append(entry.isAdded() ? '+' : '-');
        builder.append(entry.getStart());
        builder.append('x');
        builder.append(entry.getCount());
        builder.append(':');
        builder.append(entry.getId());
        builder.append(' ');
    }

    @Override
    public void visit(final @NotNull Section child) {
        builder.append('(');
        child.forEachChild(this);
        builder.append(')');
    }

    @Override
    public void visit(final @NotNull Group group) {
        final int size = group.getEntries().size();
        //  Empty groups are skipped
        if (size == 0) {
            return;
        }

        builder.append('[');
        group.forEachEntry(this);
        // A single entry is always the selection, so the id is written only for ambiguous groups;
        // entries a and b selecting a give "[+1x1:a -1x1:b a ]".
        if (size > 1) {
            builder.append(group.getSelectedId());
            builder.append(' ');
        }
        builder.append(']');
    }
}
