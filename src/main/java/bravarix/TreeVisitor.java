package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * Visits the parts of a blame result tree.
 */
public interface TreeVisitor {
    void visit(@NotNull Entry entry);

    void visit(@NotNull Section section);

    void visit(@NotNull Group group);
}
