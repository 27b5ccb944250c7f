package bravarix;

import java.io.IOException;

import lombok.SneakyThrows;
import org.eclipse.jgit.diff.DiffConfig;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds renames and copies between two trees with JGit's RenameDetector.
 */
final class RenameTracker {

    @NotNull
    private final JGitRepository repository;

    private RenameTracker(@NotNull JGitRepository repository) {
        this.repository = repository;
    }

    @NotNull
    static RenameTracker create(@NotNull JGitRepository repository) {
        return new RenameTracker(repository);
    }

    /**
     * The walk must hold exactly two trees, the old one first, and be recursive.
     */
    @NotNull
    RenameMap detectRenames(@NotNull TreeWalk treeWalk) throws IOException {
        // The walk's reader serves the detector, so closing the walk closes it too.
        final RenameDetector detector = new RenameDetector(treeWalk.getObjectReader(),
                repository.getDelegate().getConfig().get(DiffConfig.KEY));
        detector.addAll(DiffEntry.scan(treeWalk));
        final RenameMap map = new RenameMap();
        for (DiffEntry entry : detector.compute()) {
            final boolean copy = entry.getChangeType() == DiffEntry.ChangeType.COPY;
            if (copy || entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
                map.add(new RenameInfo(Settings.of(entry.getOldPath()), Settings.of(entry.getNewPath()), copy));
            }
        }
        return map;
    }

    /**
     * The rename or copy from parent to tree whose new path is path, or null. IO errors escape
     * unchecked.
     */
    @Nullable
    @SneakyThrows
    RenameInfo findRename(@NotNull RevTree parent, @NotNull RevTree tree, @NotNull Settings path) {
        try (TreeWalk treeWalk = repository.createTreeWalk()) {
            treeWalk.setRecursive(true);
            treeWalk.reset(parent, tree);
            return detectRenames(treeWalk).getByNewPath(path);
        }
    }
}
