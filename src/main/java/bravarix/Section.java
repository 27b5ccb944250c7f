package bravarix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Holds Sections and Groups, in the order they were added.
 */
public final class Section extends TreeNode {

    private List children = new ArrayList();

    public void add(@NotNull TreeNode child) {
        children.add(child);
    }

    @Override
    void accept(@NotNull TreeVisitor visitor) {
        visitor.visit(this);
    }

    public void forEachChild(@NotNull TreeVisitor visitor) {
        for (Iterator i = children.iterator(); i.hasNext();) {
            ((TreeNode) i.next()).accept(visitor);
        }
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    /**
     * The sizes of the children together.
     */
    @Override
    public int size(boolean added) {
        int result = 0;
        for (Iterator i = children.iterator(); i.hasNext();) {
            result += ((Sized) i.next()).size(added);
        }
        return result;
    }

    /**
     * Drops the entries that are not kept from every group below, then the groups and sections
     * left empty.
     */
    public void prune() {
        for (Iterator i = children.iterator(); i.hasNext();) {
            final Object child = i.next();
            if (child instanceof Section) {
                ((Section) child).prune();
            }
        }
        final List items = new ArrayList();
        forEachChild(new NonEmptyCollector(this, items));
        children = items;
    }

    /**
     * Shows the visitor this section and every section, group and entry below it.
     */
    public void visitTree(@NotNull TreeVisitor visitor) {
        final List sections = new ArrayList();
        visitor.visit(this);
        sections.add(this);
        for (int i = 0; i < sections.size(); ++i) {
            final Section section = (Section) sections.get(i);
            section.forEachChild(new CollectingVisitor(section, visitor, sections));
        }
    }

    /**
     * For example "([+1x2:a -1x2:b b ])".
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        new TextVisitor(this, builder).visit(this);
        return builder.toString();
    }
}
