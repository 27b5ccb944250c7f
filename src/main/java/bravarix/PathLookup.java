/*
 * Finds, for each element of a tracked path, the object id and file mode it has in one tree, and
 * caches them in the PathState's arrays. Element 0 is looked up in the root tree and each later
 * element in the tree found for the element before it. A missing element is recorded as
 * ObjectId.zeroId() with a null mode, and every deeper element is then recorded as missing too.
 * Callers must load elements in order from 0.
 */
package bravarix;

import java.io.IOException;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PathLookup {
    private final PathState entry;
    private final ObjectReader reader;
    private final RevTree tree;

    final String[] path;
    /**
     * One parser per element, created on first use.
     */
    private CanonicalTreeParser[] parsers;

    public PathLookup(@NotNull PathState entry, @NotNull ObjectReader reader, @NotNull RevTree tree) {
        this.entry = entry;
        this.reader = reader;
        this.tree = tree;
        this.path = entry.path;
        // The cache arrays are sized to the path once per PathState; a null slot means that
        // element has not been loaded.
        if (entry.ids == null) {
            entry.ids = new ObjectId[path.length];
        }
        if (entry.modes == null) {
            entry.modes = new FileMode[path.length];
        }
    }

    @Nullable
    public ObjectId getId(int elementIndex) throws IOException {
        ObjectId id = entry.ids[elementIndex];
        if (id != null) {
            return id;
        } else if (elementIndex > 1 && entry.ids[elementIndex - 1] == ObjectId.zeroId()) {
            // A parent entry does not exist, mark current entry as nonexistent too.
            entry.ids[elementIndex] = ObjectId.zeroId();
            return entry.ids[elementIndex];
        } else {
            // loadEntry requires element elementIndex - 1 to be resolved already, so callers such
            // as classifyChange and classifyEntry go from 0 upward.
            loadEntry(elementIndex);
            return entry.ids[elementIndex];
        }
    }

    @Nullable
    public FileMode getMode(int elementIndex) throws IOException {
        FileMode mode = entry.modes[elementIndex];
        if (mode != null) {
            return mode;
        } else {
            loadEntry(elementIndex);
            return entry.modes[elementIndex];
        }
    }

    /**
     * Scans one tree level linearly, comparing each decoded entry name with path[elementIndex].
     */
    private void loadEntry(int elementIndex) throws IOException {
        if (parsers == null) {
            parsers = new CanonicalTreeParser[path.length];
        }

        CanonicalTreeParser parser = parsers[elementIndex];
        if (parser == null) {
            if (elementIndex >= 1) {
                ObjectId parentEntryTreeId = entry.ids[elementIndex - 1];
                // Enforces the in-order precondition: the previous element must have been resolved
                // before this one.
                Check.isTrue(parentEntryTreeId != null);

                // The enclosing directory does not exist, so this element is marked missing
                // without parsing anything.
                if (parentEntryTreeId == ObjectId.zeroId()) {
                    entry.ids[elementIndex] = ObjectId.zeroId();
                    entry.modes[elementIndex] = null;
                    return;
                }

                parser = new CanonicalTreeParser(null, reader, parentEntryTreeId);
            } else {
                parser = new CanonicalTreeParser(null, reader, tree);
            }

            parsers[elementIndex] = parser;
        }

        // Preset to the missing marker, so a scan that reaches the end without a match leaves the
        // element marked missing.
        entry.ids[elementIndex] = ObjectId.zeroId();
        entry.modes[elementIndex] = null;
        while (!parser.eof()) {
            if (HistoryWalker.readEntryName(parser).equals(path[elementIndex])) {
                entry.ids[elementIndex] = parser.getEntryObjectId();
                entry.modes[elementIndex] = parser.getEntryFileMode();
                break;
            } else {
                parser.next(1);
            }
        }
    }
}
