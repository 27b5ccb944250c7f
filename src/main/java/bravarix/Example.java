/*
 * Opens a repository through a LockingRepositoryPool and then uses its HEAD three ways. First it
 * diffs HEAD against its first parent with DiffWalker. Next it follows the first changed path back
 * through first-parent history with HistoryWalker. Last it loads the commit graph reachable from
 * HEAD into a NodeCache and prints its size. The repository is released in a finally block, so it
 * is handed back even when a step throws.
 */
package bravarix;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Prints HEAD of the repository in the given directory, the paths HEAD changed against its first
 * parent, the history of the first of them, and the size of the node cache.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        // args[0] must be the repository directory, and it is made absolute before the pool opens
        // it.
        final GitRepository repository = new LockingRepositoryPool().open(new File(args[0]).getAbsoluteFile());
        try {
            final Commit head = repository.getHead();
            final CommitRevision headRevision = new CommitRevision(head);
            System.out.println("HEAD " + headRevision);

            final RevCommit headCommit = JGitRepository.parseCommit(repository.getRepository(), ObjectIds.unwrap(head));
            // A root commit has no parents, so the base list is empty. Otherwise the first parent
            // alone is the base.
            final List bases = headCommit.getParentCount() == 0 ? Collections.emptyList()
                    : List.of(new CommitRevision(ObjectIds.wrap(headCommit.getParent(0))));
            final List<Settings> paths = new ArrayList<>();
            new DiffWalker(repository, true, false).walkChanges(bases, headRevision, changedPath -> {
                System.out.println("changed " + changedPath.getPath() + " " + changedPath.getStatus()
                        + (changedPath.getRenameInfo() != null ? " (" + changedPath.getRenameInfo() + ")" : ""));
                paths.add(changedPath.getPath());
            });

            // Only the first changed path is traced, and nothing is walked when HEAD changed no
            // paths.
            if (!paths.isEmpty()) {
                final HistoryWalker walker = new HistoryWalker(ParentMode.PRIMARY_PARENT_ONLY, TrackedCommit::new, true, false);
                walker.walk(repository, List.of(new State(headRevision, paths.get(0))), (commit, commitPaths, enqueued, modified) -> {
                    System.out.println("history " + ((RevCommit) commit).name() + " " + HistoryWalker.joinPath(commitPaths[0])
                            + (modified ? " modified" : ""));
                    return true;
                }, null);
            }

            final NodeCache cache = new NodeCache(repository.getRepository().getDirectory());
            cache.updateCache(List.of(NodeIds.fromObjectId(ObjectIds.unwrap(head))), repository, NodeListener.DUMMY);
            System.out.println("nodes " + cache.countNodes());
        } finally {
            repository.release();
        }
    }
}
