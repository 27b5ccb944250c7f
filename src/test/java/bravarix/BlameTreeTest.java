/*
 * Builds small blame result trees of Sections, Groups and Entries and checks their text form,
 * selection, pruning, traversal order and size totals. The group and kept helpers build the
 * fixtures, and each test makes its own tree.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

class BlameTreeTest {

    private static Group group(Entry... entries) {
        final Group group = new Group();
        for (Entry entry : entries) {
            group.add(entry);
        }
        return group;
    }

    private static Entry kept(Entry entry) {
        entry.setKept(true);
        return entry;
    }

    @Test
    void printsTree() {
        final Section inner = new Section();
        inner.add(group(new Entry("c", true, 5, 1)));
        final Section root = new Section();
        root.add(group(new Entry("a", true, 1, 2), new Entry("b", false, 1, 3)));
        root.add(inner);
        root.add(new Group());
        // The empty Group added last leaves no trace in the text, while the inner section nests in
        // its own parentheses.
        assertEquals("([+1x2:a -1x3:b a ]([+5x1:c ]))", root.toString());
    }

    @Test
    void selectsEntries() {
        final Entry a = new Entry("a", true, 1, 1);
        final Group group = group(a, new Entry("b", true, 1, 1));
        assertSame(group, a.getParent());
        // The first entry added is selected by default.
        assertEquals("a", group.getSelectedId());
        group.setSelectedId("b");
        assertEquals("b", group.getSelectedId());
        // Unknown ids are rejected, and an entry that already belongs to one group cannot join
        // another.
        assertThrows(InvalidIdException.class, () -> group.setSelectedId("x"));
        assertThrows(IllegalStateException.class, () -> group(a));
    }

    @Test
    void prunesUnkeptEntriesAndEmptyChildren() {
        final Group mixed = group(new Entry("a", true, 1, 1), kept(new Entry("b", true, 2, 1)));
        final Section inner = new Section();
        inner.add(group(new Entry("c", true, 3, 1)));
        final Section keptInner = new Section();
        keptInner.add(group(kept(new Entry("d", false, 4, 1))));
        final Section root = new Section();
        root.add(mixed);
        root.add(inner);
        root.add(keptInner);
        root.add(group(new Entry("e", true, 5, 1)));

        // Expected outcome: mixed keeps only the kept b, and inner loses c, so its group and then
        // inner itself vanish. keptInner survives with d, and the last group empties and is
        // dropped.
        root.prune();
        assertEquals("([+2x1:b ]([-4x1:d ]))", root.toString());
        // b is now selected, since a, the default selection, was pruned.
        assertEquals("b", mixed.getSelectedId());
    }

    @Test
    void visitsWholeTree() {
        final Section inner = new Section();
        inner.add(group(new Entry("b", true, 2, 1)));
        final Section root = new Section();
        root.add(group(new Entry("a", true, 1, 1)));
        root.add(inner);

        final List<String> visited = new ArrayList<>();
        root.visitTree(new TreeVisitor() {
            @Override
            public void visit(@NotNull Entry entry) {
                visited.add(entry.getId());
            }

            @Override
            public void visit(@NotNull Section section) {
                visited.add(section == root ? "root" : "inner");
            }

            @Override
            public void visit(@NotNull Group group) {
                visited.add("group");
            }
        });
        // Traversal goes section by section: all of the root's direct children, each group
        // followed by its entries, come before anything inside inner.
        assertEquals(List.of("root", "group", "a", "inner", "group", "b"), visited);
    }

    @Test
    void sizesNodes() {
        final Entry added = new Entry("a", true, 1, 4);
        final Section root = new Section();
        root.add(group(added, new Entry("b", true, 1, 2), new Entry("c", false, 1, 3)));
        root.add(group(new Entry("d", true, 9, 1)));
        assertEquals(4, added.size(true));
        // An added entry counts nothing toward removed lines.
        assertEquals(0, added.size(false));
        // Section.size sums its children, and d gives 1, so the first group reports 4 added and 3
        // removed lines; b's 2 is not added to a's 4.
        assertEquals(5, root.size(true));
        assertEquals(3, root.size(false));
    }
}
