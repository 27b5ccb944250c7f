/*
 * Walks history backwards from starting revisions, following given paths and optionally their
 * renames. For each visited commit it tells a ResultProcessor which paths it tracks, which parents
 * were queued and whether a modification happened. Commits are TrackedCommit objects from
 * HistoryRevWalk; their entries hold PathState records whose tree ids and modes PathLookup loads
 * lazily. The loop takes commits newest first from a DateRevQueue and compares each tracked path
 * with every parent via classifyChange. It carries the path, or its rename source, onto the
 * parent, then queues parents according to ParentMode. The walk ends when the queue empties or the
 * processor returns false.
 */
package bravarix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.DateRevQueue;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HistoryWalker {
    private static final Logger LOG = Loggers.getLogger("bravarix.log.core");

    private final ParentMode parentMode;
    /**
     * Package-visible because HistoryRevWalk calls it to build every commit.
     */
    final CommitFactory commitFactory;
    /**
     * When false, no RenameTracker is created, so an added path is never traced back to an older
     * name.
     */
    private final boolean followRenames;
    /**
     * When true, a path that is added in a commit and has no rename source is not carried to that
     * parent. That parent may then have no entries and is never queued.
     */
    private final boolean skipUnmatchedAdditions;

    /**
     * Joins elements with "/". For example, ["src", "a.txt"] gives "src/a.txt".
     */
    public static Settings joinPath(String[] path) {
        StringBuilder sb = new StringBuilder();
        for (String element : path) {
            if (sb.length() > 0) {
                sb.append("/");
            }
            sb.append(element);
        }
        return Settings.of(sb.toString());
    }


    public HistoryWalker(ParentMode parentMode, CommitFactory commitFactory, boolean followRenames, boolean skipUnmatchedAdditions) {
        this.parentMode = parentMode;
        this.commitFactory = commitFactory;
        this.followRenames = followRenames;
        this.skipUnmatchedAdditions = skipUnmatchedAdditions;
    }

    /**
     * Each element of entries must be a State. The monitor is checked once per loop iteration,
     * before each commit is taken.
     */
    public void walk(@NotNull GitRepository repo,
                     @NotNull Collection entries,
                     @NotNull ResultProcessor resultProcessor,
                     Monitor monitor
    ) throws IOException {
        RenameTracker renamedFinder;
        if (followRenames) {
            renamedFinder = RenameTracker.create(repo.getRepository());
        } else {
            renamedFinder = null;
        }

        // The casts below require commitFactory to create TrackedCommit instances.
        // The walk and its reader are closed however the walk ends.
        RevWalk revWalk = new HistoryRevWalk(this, repo.getRepository().newObjectReader());
        // PathLookup reads trees through this reader, so it must stay open for the whole loop; the
        // try closes it and the walk however the loop ends.
        ObjectReader objectReader = revWalk.getObjectReader();
        try (objectReader; revWalk) {
            DateRevQueue walkQueue = new DateRevQueue();
            Set<Revision> headIds = new HashSet<>();
            // Each entry becomes a PathState on its head commit; addEntry keeps only the first
            // PathState for a repeated path. A head named by several entries gets several paths
            // but is queued once, thanks to headIds.
            for (State entry : (Collection<State>) entries) {
                Revision head = entry.getRevision();
                TrackedCommit headCommit = (TrackedCommit) revWalk.parseCommit(RevisionResolver.toObjectId(head));
                PathState trackedPath = new PathState(entry.getPath().getElements());
                addEntry(headCommit, trackedPath);

                if (headIds.add(head)) {
                    walkQueue.add(headCommit);
                }
            }
            // A commit reached from several children is added to the queue once per child, and
            // this flag makes the loop handle it only once.
            RevFlag PROCESSED = revWalk.newFlag("processed");
            for (; ; ) {
                Interrupts.checkCanceled(monitor);

                TrackedCommit commit = (TrackedCommit) walkQueue.next();
                if (commit == null) {
                    break;
                }
                if (commit.has(PROCESSED)) {
                    continue;
                }
                commit.add(PROCESSED);

                // Heads get an entry before being queued, and enqueueParent skips parents without
                // entries, so every commit here tracks at least one path.
                Check.isTrue(commit.entries.length > 0);

                // A state a child already filled in is kept. Otherwise, changed becomes true
                // exactly when every element of the path exists in this commit's tree.
                for (PathState trackedPath : commit.entries) {
                    if (trackedPath.changed == null) {
                        trackedPath.changed = classifyEntry(trackedPath, objectReader, commit.getTree());
                    }
                }

                RevCommit[] parents = ParentResolver.getParents(commit);
                List<TrackedCommit> enqueued = new ArrayList<TrackedCommit>();
                boolean[] changedParents = new boolean[parents.length];
                for (int i = 0; i < parents.length; ++i) {
                    TrackedCommit parent = (TrackedCommit) parents[i];
                    // Parents reached through the child may not be parsed yet, and their trees are
                    // needed for the lookups below.
                    if (parent.getTree() == null) {
                        revWalk.parseCommit(parent);
                    }

                    for (PathState trackedPath : commit.entries) {
                        // A PathState the parent already has is reused, so its cached ids, modes
                        // and changed flag carry over. Otherwise a fresh one for the same path is
                        // used.
                        PathState parentEntry = findEntry(parent, trackedPath.path);
                        if (parentEntry == null) {
                            parentEntry = new PathState(trackedPath.path);
                        }

                        PathLookup currentLookup = new PathLookup(trackedPath, objectReader, commit.getTree());
                        PathLookup parentLookup = new PathLookup(parentEntry, objectReader, parent.getTree());
                        // Returns null when the path is identical in both trees, or cannot be
                        // followed, at the first element where that shows.
                        ChangeType changeType = classifyChange(currentLookup, parentLookup, 0);

                        // changedParents[i] ends up true if any tracked path differs from parent
                        // i.
                        changedParents[i] |= changeType != null;
                        // The path appeared in this commit. The parent tracks the rename source
                        // instead; failing that, with skipUnmatchedAdditions, it tracks nothing
                        // for this path.
                        if (changeType == ChangeType.ADDITION) {
                            String[] renameSource = findRenamedPath(trackedPath.path, commit, parent, renamedFinder);
                            if (renameSource != null) {
                                parentEntry = new PathState(renameSource);
                            } else if (skipUnmatchedAdditions) {
                                parentEntry = null;
                            }
                        } else if (changeType == ChangeType.DELETION) {
                            // DELETION means the path exists in the parent but not in this commit,
                            // so the parent's entry is marked changed.
                            parentEntry.changed = true;
                        } else {
                            // A Boolean left null is set to false first, because the OR below
                            // unboxes it and would throw on null.
                            if (parentEntry.changed == null) {
                                parentEntry.changed = false;
                            }
                            parentEntry.changed = parentEntry.changed || trackedPath.changed;
                        }
                        if (parentEntry != null) {
                            addEntry(parent, parentEntry);
                        }
                    }
                }

                boolean hasChangesInThisCommit = false;
                for (PathState trackedPath : commit.entries) {
                    // Every changed flag was set by the loop above, so unboxing here cannot meet
                    // null.
                    hasChangesInThisCommit |= trackedPath.changed;
                }

                boolean modificationHappened = false;
                // Only parent 0 is followed, and modification means that parent differs. A root
                // commit counts as modified when one of its tracked paths is marked changed.
                if (parents.length == 1 || parentMode == ParentMode.PRIMARY_PARENT_ONLY) { // Single parent, or only the primary parent is followed.
                    if (parents.length >= 1) {
                        enqueueParent(walkQueue, parents, 0, enqueued);
                        modificationHappened = changedParents[0];
                    } else {
                        modificationHappened = hasChangesInThisCommit;
                    }
                } else if (parents.length > 1) {
                    // Merge commit with 2 or more parents.

                    RevCommit soleUnchanged = null;
                    int soleUnchangedIndex = -1;

                    // Looks for exactly one non-primary parent with no difference. Two or more such
                    // parents leave soleUnchanged null. For example, parents [p0,p1,p2] with only p1
                    // unchanged give soleUnchangedIndex 1.
                    for (int i = 1; i < parents.length; ++i) {
                        if (changedParents[i]) {
                            continue;
                        }
                        if (soleUnchanged == null) {
                            soleUnchanged = parents[i];
                            soleUnchangedIndex = i;
                        } else {
                            soleUnchanged = null;
                            soleUnchangedIndex = -1;
                            break;
                        }
                    }
                    // Every parent is queued. Modification is flagged only when parent 0 differs
                    // and exactly one other parent is unchanged; the same test repeats on each
                    // pass.
                    if (parentMode == ParentMode.ALL_PARENTS) {
                        for (int i = 0; i < parents.length; ++i) {
                            modificationHappened |= soleUnchanged != null && changedParents[0];
                            enqueueParent(walkQueue, parents, i, enqueued);
                        }
                    } else if (!changedParents[0]) {
                        enqueueParent(walkQueue, parents, 0, enqueued);
                    } else if (soleUnchanged != null) {
                        if (parentMode == ParentMode.UNCHANGED_AND_PRIMARY_PARENT) {
                            enqueueParent(walkQueue, parents, 0, enqueued);
                            modificationHappened = true;
                        }
                        // Skips a second enqueue when that parent is the very object at index 0,
                        // so enqueued stays free of duplicates as the check below requires.
                        if (parents[0] != soleUnchanged) {
                            enqueueParent(walkQueue, parents, soleUnchangedIndex, enqueued);
                        }
                    } else {
                        modificationHappened = true;
                        for (int i = 0; i < parents.length; ++i) {
                            enqueueParent(walkQueue, parents, i, enqueued);
                        }
                    }
                }

                // Copies are handed over, so changes the processor makes to them do not reach the
                // PathState paths.
                String [][] actualPaths = new String[commit.entries.length][];
                for (int i = 0; i < commit.entries.length; i++) {
                    String[] path = commit.entries[i].path;
                    actualPaths[i] = Arrays.copyOf(path, path.length);
                }
                Check.isTrue(new HashSet<TrackedCommit>(enqueued).size() == enqueued.size());
                // No parent was queued, for example at a root or when parents got no entries. A
                // commit with a path marked changed then counts as modified.
                if (enqueued.size() == 0 && hasChangesInThisCommit) {
                    modificationHappened = true;
                }
                // A false return stops the walk; the try block then closes the walk and reader.
                if (!resultProcessor.process(commit, actualPaths, enqueued, modificationHappened)) {
                    break;
                }
            }
        }
    }

    /**
     * A parent that received no PathState has nothing to track and is left out, which ends that
     * line of history.
     */
    private void enqueueParent(DateRevQueue walkQueue, RevCommit [] parents, int parentIndex, List enqueued) {
        TrackedCommit parent = (TrackedCommit) parents[parentIndex];
        if (parent.entries.length == 0) {
            return;
        }
        walkQueue.add(parent);
        enqueued.add(parent);
    }

    /**
     * Appends by copying into an array one slot longer. When a PathState for the same path exists,
     * that one is kept, along with its cached state and changed flag.
     */
    private static void addEntry(TrackedCommit commit, PathState trackedPath) {
        PathState existingEntry = findEntry(commit, trackedPath.path);
        if (existingEntry != null) {
            return; // Keep the existing entry for this path.
        }
        PathState[] newEntries = new PathState[commit.entries.length + 1];
        System.arraycopy(commit.entries, 0, newEntries, 0, commit.entries.length);
        newEntries[newEntries.length - 1] = trackedPath;
        commit.entries = newEntries;
    }

    @Nullable
    private static PathState findEntry(TrackedCommit commit, String[] path) {
        for (PathState trackedPath : commit.entries) {
            if (Arrays.equals(trackedPath.path, path)) {
                return trackedPath;
            }
        }
        return null;
    }

    /**
     * Returns false as soon as any element resolves to the zero id marker that PathLookup stores.
     * For example, for ["a", "b"] in a tree without "a", the result is false.
     */
    private static boolean classifyEntry(PathState trackedPath, ObjectReader objectReader, RevTree tree) throws IOException {
        PathLookup lookup = new PathLookup(trackedPath, objectReader, tree);
        for (int i = 0; i < lookup.path.length; i++) {
            if (ObjectId.zeroId() == lookup.getId(i)) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    static String readEntryName(CanonicalTreeParser treeIterator) {
        int offset = treeIterator.getNameOffset();
        int length = treeIterator.getNameLength();
        byte[] entryNameBytes = new byte[offset + length];
        treeIterator.getName(entryNameBytes, offset);
        return new String(entryNameBytes, offset, length, StandardCharsets.UTF_8);
    }

    @Nullable
    private static ChangeType classifyChange(@NotNull PathLookup currentLookup, @NotNull PathLookup parentLookup, int elementIndex) throws IOException {
        Check.isTrue(elementIndex < currentLookup.path.length && elementIndex < parentLookup.path.length);

        ObjectId currentObjectId = currentLookup.getId(elementIndex);
        ObjectId parentObjectId = parentLookup.getId(elementIndex);
        if (Objects.equals(currentObjectId, parentObjectId) && Objects.equals(currentLookup.getMode(elementIndex), parentLookup.getMode(elementIndex))) {
            return null;
        } else if (elementIndex == currentLookup.path.length - 1 || elementIndex == parentLookup.path.length - 1) {
            if (ObjectId.zeroId() == parentObjectId) {
                return ChangeType.ADDITION;
            } else if (ObjectId.zeroId() == currentObjectId) {
                return ChangeType.DELETION;
            } else {
                return ChangeType.CHANGE;
            }
        } else {
            boolean currentEntryIsDirectory = currentObjectId != ObjectId.zeroId() && currentLookup.getMode(elementIndex) == FileMode.TREE;
            boolean parentEntryIsDirectory = parentObjectId != ObjectId.zeroId() && parentLookup.getMode(elementIndex) == FileMode.TREE;
            if (currentEntryIsDirectory || parentEntryIsDirectory) {
                return classifyChange(currentLookup, parentLookup, elementIndex + 1);
            } else {
                // Neither entry is a directory, so the deeper path cannot be followed.
                return null;
            }
        }
    }

    @Nullable
    private static String[] findRenamedPath(@NotNull String[] pathElements, @NotNull TrackedCommit commit,
                                            @NotNull TrackedCommit parentCommit,
                                            @Nullable RenameTracker renamedFinder) {
        if (renamedFinder == null) return null;
        RenameInfo renameInfo = renamedFinder.findRename(parentCommit.getTree(), commit.getTree(), joinPath(pathElements));
        if (renameInfo == null) return null;
        return renameInfo.getOldPath().getElements();
    }
}
