/*
 * Compares the root trees of zero or more base revisions with a head revision and reports each
 * differing path, or every path when asked, to a ChangedPathHandler. walkChanges builds a
 * recursive JGit TreeWalk over the base trees in list order, with the head tree last. With no
 * bases, every head file is reported as added. Otherwise reportPath classifies each path against
 * each base in turn. When includeParents is set, a rename map per base is computed first;
 * reportPath uses it to turn additions into renames or copies and to drop deletions of
 * renamed-away paths. IOExceptions leave as DiffException.
 */
package bravarix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffWalker {

    private static final Logger log = Loggers.getLogger("bravarix.log.treewalker");

    private final GitRepository repository;
    /**
     * When false, parentRenameInfos stays null, so reportPath never reports RENAMED or COPIED and
     * never suppresses a deletion.
     */
    private final boolean includeParents;
    /**
     * When false, walks are filtered to paths that differ in some tree, and UNCHANGED results are
     * dropped. When true, every path is walked and reported.
     */
    private final boolean reportUnchangedFiles;
    /**
     * Built once in the constructor and reused by every walkChanges call.
     */
    private final RenameTracker renameDetector;

    public DiffWalker(GitRepository repository, boolean includeParents, boolean reportUnchangedFiles) {
        this.repository = repository;
        this.includeParents = includeParents;
        this.reportUnchangedFiles = reportUnchangedFiles;
        renameDetector = RenameTracker.create(repository.getRepository());
    }

    /**
     * baseIDs holds Revision elements, cast as they are read. Position i names tree i of the walk
     * and rename map i.
     */
    public void walkChanges(@NotNull List baseIDs, @NotNull Revision headID, @NotNull ChangedPathHandler pathHandler) {
        log.debug(() -> "Walking " + baseIDs + " to " + headID + " (reportUnchangedFiles=" + reportUnchangedFiles + ")");
        try {
            List<RenameMap> parentRenameInfos = null;
            if (includeParents) {
                // This walk is never iterated. It only counts trees and confirms that every base
                // resolves; a null walk means a base hit the zero tree id, and nothing at all is
                // reported.
                try (TreeWalk probeWalk = createWalk(baseIDs, headID)) {
                    if (probeWalk == null) {
                        return;
                    }

                    // Two or more trees means at least one base. A walk over the head alone has
                    // one tree and needs no rename maps.
                    if (probeWalk.getTreeCount() >= 2) {
                        parentRenameInfos = new ArrayList<>();
                        // Each base is compared with the head on its own, so each gets its own map.
                        for (Object base : baseIDs) {
                            // Each map comes from a two-tree walk of one base against the head, so
                            // list order matches baseIDs and the later get(i) picks this base's
                            // map.
                            try (TreeWalk renameWalk = createWalk(List.of(base), headID)) {
                                parentRenameInfos.add(renameDetector.detectRenames(renameWalk));
                            }
                        }
                    }
                }
            }

            // A fresh walk does the reporting, since the probe walk is already closed. It can
            // still be null here even when includeParents is false.
            try (TreeWalk reportWalk = createWalk(baseIDs, headID)) {
                if (reportWalk == null)
                    return;
                int numTrees = reportWalk.getTreeCount();
                // One tree means there are no bases. Every head path is reported as ADDED with a
                // null old revision and no rename info, and tree 0 is the head.
                if (numTrees == 1) {
                    while (reportWalk.next()) {
                        Settings filePath = Settings.of(reportWalk.getPathString());
                        FileModeType fileModeType = FileModeType.of(reportWalk.getFileMode(0));
                        pathHandler.handleChangedPath(new ChangedPath(null, headID, filePath, reportWalk.getRawPath(), fileModeType, ChangeStatus.ADDED, null));
                    }
                } else {
                    while (reportWalk.next()) {
                        // Each path is compared with every base. With bases [b0, b1], a path that
                        // differs from both is passed to the handler twice, once with b0 and once
                        // with b1, and index numTrees - 1 is always the head.
                        for (int i = 0; i < numTrees - 1; i++) {
                            reportPath(reportWalk, i, numTrees - 1, pathHandler, (Revision) baseIDs.get(i), headID,
                                    parentRenameInfos != null ? parentRenameInfos.get(i) : null,
                                    reportUnchangedFiles);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new DiffException(e);
        }
    }

    /**
     * Derives a ChangeStatus for one path from the raw modes and ids in a base tree and the head
     * tree. It adjusts the status with that base's rename map, then hands the handler a
     * ChangedPath unless the path is skipped.
     */
    private static void reportPath(TreeWalk treeWalk, int parentRevIndex, int currentRevIndex,
                                   ChangedPathHandler pathHandler, Revision parentRev,
                                   @NotNull Revision currentRev, @Nullable RenameMap parentRenameInfo,
                                   boolean reportUnchangedFiles) {
        int parentRevMode = treeWalk.getRawMode(parentRevIndex);
        int thisRevMode = treeWalk.getRawMode(currentRevIndex);
        ChangeStatus status = ChangeStatus.UNCHANGED;
        // Checks run in order: absent only in the base is ADDED, absent only in the head is
        // DELETED, differing object ids are MODIFIED, and otherwise differing modes are
        // MODE_CHANGED. For example, the same blob with mode 100644 in the base and 100755 in the
        // head becomes MODE_CHANGED.
        if (parentRevMode == FileMode.MISSING.getBits() && thisRevMode != FileMode.MISSING.getBits()) {
            status = ChangeStatus.ADDED;
        } else if (parentRevMode != FileMode.MISSING.getBits() && thisRevMode == FileMode.MISSING.getBits()) {
            status = ChangeStatus.DELETED;
        } else if (!treeWalk.idEqual(parentRevIndex, currentRevIndex)) {
            status = ChangeStatus.MODIFIED;
        } else if (parentRevMode != thisRevMode) {
            status = ChangeStatus.MODE_CHANGED;
        }

        Settings filePath = Settings.of(treeWalk.getPathString());
        RenameInfo renamedInfoByNewPath;

        if (status != ChangeStatus.UNCHANGED) {
            final ChangeStatus finalStatus = status;
            log.debug(() -> "  Path " + filePath + ": " + finalStatus);

            // The same path is looked up both as a rename source and as a rename target in this
            // base's map.
            RenameInfo renamedInfoByOldPath = parentRenameInfo != null ? parentRenameInfo.getByOldPath(filePath) : null;
            renamedInfoByNewPath = parentRenameInfo != null ? parentRenameInfo.getByNewPath(filePath) : null;

            if (renamedInfoByOldPath != null) {
                log.debug(() -> "   rename by old path: " + renamedInfoByOldPath);
                // Only a true rename changes handling here; a copy leaves the source path reported
                // as it is.
                if (!renamedInfoByOldPath.isCopy()) {
                    // The path was moved away, so its deletion is not reported; the move shows up
                    // at the new path instead.
                    if (status == ChangeStatus.DELETED) {
                        return;
                    }
                    // The path was renamed away but still exists with a different mode. It is
                    // reported as a fresh addition, and the old revision is dropped. Equal modes
                    // only log a warning and keep the status computed above.
                    if (parentRevMode != thisRevMode) {
                        status = ChangeStatus.ADDED;
                        parentRev = null;
                    } else {
                        log.warn("Strange renamed detected (path=" + filePath + ";statusType=" + status +
                                ";parentRevMode=" + parentRevMode + ";thisRevMode=" + thisRevMode +
                                ";renameByOldPath=" + renamedInfoByOldPath +
                                ";renameInformation=" + renamedInfoByNewPath + ")");
                    }
                }
            }

            // A match as the new path overrides any status above, and this RenameInfo is what gets
            // attached to the ChangedPath.
            if (renamedInfoByNewPath != null) {
                log.debug(() -> "   rename by new path: " + renamedInfoByNewPath);
                status = renamedInfoByNewPath.isCopy() ? ChangeStatus.COPIED : ChangeStatus.RENAMED;
            }
        } else {
            // Unchanged paths reach the handler only when reportUnchangedFiles is set, and then
            // always without rename info.
            if (!reportUnchangedFiles) {
                return;
            }
            renamedInfoByNewPath = null;
        }

        // The mode reported is taken from the head tree, not the base.
        FileModeType fileModeType = FileModeType.of(treeWalk.getFileMode(currentRevIndex));
        pathHandler.handleChangedPath(new ChangedPath(parentRev, currentRev, filePath, treeWalk.getRawPath(),
                fileModeType, status, renamedInfoByNewPath));
    }

    @Nullable
    private TreeWalk createWalk(List baseIDs, @NotNull Revision headID) throws IOException {
        TreeWalk treeWalk = repository.getRepository().createTreeWalk();
        treeWalk.setRecursive(true);
        // One slot per base plus a final slot for the head. For example, two bases give three
        // trees: indexes 0 and 1 are the bases, and 2 is the head.
        ObjectId[] treeIds = new ObjectId[baseIDs.size() + 1];
        treeWalk.reset();
        for (int i = 0; i < baseIDs.size(); i++) {
            Revision rev = (Revision) baseIDs.get(i);
            ObjectId treeId = resolveTreeId(RevisionResolver.toObjectId(rev), repository);
            if (ObjectId.zeroId().equals(treeId)) {
                log.warn("Zero tree ID encountered for '" + rev + "'.");
                treeWalk.close();
                return null;
            }
            treeIds[i] = treeId;
        }
        treeIds[treeIds.length - 1] = resolveTreeId(RevisionResolver.toObjectId(headID), repository);
        treeWalk.reset(treeIds);
        if (!reportUnchangedFiles) {
            // ANY_DIFF skips paths whose entries are identical in all trees, so UNCHANGED paths
            // never reach reportPath.
            treeWalk.setFilter(TreeFilter.ANY_DIFF);
        }
        return treeWalk;
    }

    /**
     * Parses the commit named by id and returns its root tree id. Each Revision must therefore
     * name a commit.
     */
    private static ObjectId resolveTreeId(ObjectId id, GitRepository repository) {
        return JGitRepository.parseCommit(repository.getRepository(), id).getTree().getId();
    }
}
