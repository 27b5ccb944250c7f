/*
 * Tests two walkers. `DiffWalker` reports per-path changes of one commit against a list of base
 * revisions. `HistoryWalker` follows one path back through history, across renames and through
 * merge parents chosen by a `ParentMode`. Each test builds a small history with `TestRepo`, opens
 * it through the pool, and flattens the results into sorted strings so the assertions compare
 * exact text. One test wraps the JGit repository to count open object readers, checking that
 * history walks close every reader they open.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WalkerTest {

    /**
     * Seven lines give rename and copy detection enough shared content to pair a removed file with
     * an added one.
     */
    private static final String TEXT = "one\ntwo\nthree\nfour\nfive\nsix\nseven\n";

    @TempDir
    File tmp;

    private final LockingRepositoryPool pool = new LockingRepositoryPool();
    /**
     * Released after each test unless a test sets it to `null` first.
     */
    private GitRepository repository;

    @AfterEach
    void release() {
        if (repository != null) {
            repository.release();
        }
    }

    @Test
    void reportsChangesWithRenames() throws Exception {
        final RevCommit base;
        final RevCommit head;
        try (TestRepo repo = TestRepo.init(tmp)) {
            base = repo.write("a.txt", TEXT).write("b.txt", "b").write("d.txt", "d").write("s.sh", "s").write("same.txt", "same").commit("base");
            // The executable bit is set after `base` is committed. Rewriting `s.sh` with the same
            // content stages the new mode, so `head` shows `MODE_CHANGED`.
            new File(tmp, "s.sh").setExecutable(true);
            head = repo.remove("a.txt").remove("d.txt").write("moved.txt", TEXT).write("b.txt", "b2").write("n.txt", "n").write("s.sh", "s").commit("head");
        }
        repository = pool.open(tmp);

        final Map<String, ChangedPath> changes = walk(true, false, List.of(revision(base)), head);
        assertEquals("{b.txt=MODIFIED, d.txt=DELETED, moved.txt=RENAMED, n.txt=ADDED, s.sh=MODE_CHANGED}", statuses(changes));
        assertEquals(Settings.of("a.txt"), changes.get("moved.txt").getRenameInfo().getOldPath());
        assertEquals(revision(base), changes.get("b.txt").getOldRevision());

        assertEquals("{a.txt=DELETED, b.txt=MODIFIED, d.txt=DELETED, moved.txt=ADDED, n.txt=ADDED, s.sh=MODE_CHANGED}",
                statuses(walk(false, false, List.of(revision(base)), head)));
        assertEquals("{b.txt=MODIFIED, d.txt=DELETED, moved.txt=RENAMED, n.txt=ADDED, s.sh=MODE_CHANGED, same.txt=UNCHANGED}",
                statuses(walk(true, true, List.of(revision(base)), head)));

        // With no bases, every file of `base` is `ADDED` and has no old revision.
        final Map<String, ChangedPath> added = walk(true, false, List.of(), base);
        assertEquals("{a.txt=ADDED, b.txt=ADDED, d.txt=ADDED, s.sh=ADDED, same.txt=ADDED}", statuses(added));
        assertNull(added.get("a.txt").getOldRevision());
    }

    @Test
    void reportsCopies() throws Exception {
        final RevCommit base;
        final RevCommit head;
        try (TestRepo repo = TestRepo.init(tmp)) {
            base = repo.write("a.txt", TEXT).commit("base");
            head = repo.remove("a.txt").write("x.txt", TEXT).write("y.txt", TEXT).commit("head");
        }
        repository = pool.open(tmp);

        final Map<String, ChangedPath> changes = walk(true, false, List.of(revision(base)), head);
        assertEquals(2, changes.size());
        final List<String> statuses = new ArrayList<>();
        for (ChangedPath change : changes.values()) {
            statuses.add(change.getStatus().name());
            assertEquals(Settings.of("a.txt"), change.getRenameInfo().getOldPath());
        }
        statuses.sort(null);
        assertEquals(List.of("COPIED", "RENAMED"), statuses);
    }

    @Test
    void comparesMergeWithEachParent() throws Exception {
        final RevCommit main;
        final RevCommit side;
        final RevCommit merge;
        try (TestRepo repo = TestRepo.init(tmp)) {
            final RevCommit base = repo.write("a.txt", TEXT).write("b.txt", "b").commit("base");
            main = repo.write("b.txt", "b2").commit("main");
            repo.git.checkout().setCreateBranch(true).setName("side").setStartPoint(base).call();
            side = repo.remove("a.txt").write("r.txt", TEXT).commit("side");
            repo.git.checkout().setName("main").call();
            repo.git.merge().include(side).setMessage("merge").call();
            // The merge commit is read back from `HEAD` after the merge runs.
            merge = repo.git.getRepository().parseCommit(repo.git.getRepository().resolve("HEAD"));
        }
        repository = pool.open(tmp);

        final List<String> changes = new ArrayList<>();
        new DiffWalker(repository, true, false).walkChanges(List.of(revision(main), revision(side)), revision(merge),
                change -> changes.add(change.getPath() + "=" + change.getStatus() + " against "
                        + (change.getOldRevision().equals(revision(main)) ? "main" : "side")));
        changes.sort(null);
        assertEquals(List.of("b.txt=MODIFIED against side", "r.txt=RENAMED against main"), changes);
    }

    @Test
    void walksHistoryAcrossRenames() throws Exception {
        final RevCommit head;
        try (TestRepo repo = TestRepo.init(tmp)) {
            repo.write("a.txt", TEXT).commit("add");
            repo.write("a.txt", TEXT + "eight\n").commit("modify");
            repo.remove("a.txt").write("b.txt", TEXT + "eight\n").commit("rename");
            head = repo.write("other.txt", "o").commit("other");
        }
        repository = pool.open(tmp);

        assertEquals(List.of("other b.txt false", "rename b.txt true", "modify a.txt true", "add a.txt true"),
                history(ParentMode.PRIMARY_PARENT_ONLY, true, false, head, "b.txt", null, 10));
        assertEquals(List.of("other b.txt false", "rename b.txt true"),
                history(ParentMode.PRIMARY_PARENT_ONLY, false, true, head, "b.txt", null, 10));
        assertEquals(List.of("other b.txt false"), history(ParentMode.PRIMARY_PARENT_ONLY, true, false, head, "b.txt", null, 1));
        final Monitor canceled = () -> true;
        assertThrows(CancellationException.class,
                () -> history(ParentMode.PRIMARY_PARENT_ONLY, true, false, head, "b.txt", canceled, 10));
    }

    @Test
    void historyWalkClosesItsReaders() throws Exception {
        final RevCommit head;
        try (TestRepo repo = TestRepo.init(tmp)) {
            repo.write("a.txt", TEXT).commit("add");
            head = repo.remove("a.txt").write("b.txt", TEXT).commit("rename");
        }
        final AtomicInteger open = new AtomicInteger();
        // The JGit repository hands out readers wrapped in a filter that delegates everything and
        // decrements the counter when closed.
        final JGitRepository counting = new JGitRepository(new FileRepository(new File(tmp, ".git")) {
            @Override
            public ObjectReader newObjectReader() {
                final ObjectReader reader = super.newObjectReader();
                open.incrementAndGet();
                return new ObjectReader.Filter() {
                    @Override
                    protected ObjectReader delegate() {
                        return reader;
                    }

                    @Override
                    public void close() {
                        open.decrementAndGet();
                        reader.close();
                    }
                };
            }
        });
        // Built directly instead of through the pool, and returns the counting repository. The
        // field is set to `null` at the end so the after-each hook does not release it into a pool
        // it never came from.
        repository = new GitRepository(tmp, pool, FS.DETECTED, new File(tmp, ".git"), tmp) {
            @Override
            public synchronized JGitRepository getRepository() {
                return counting;
            }
        };

        assertEquals(List.of("rename b.txt true", "add a.txt true"),
                history(ParentMode.PRIMARY_PARENT_ONLY, true, false, head, "b.txt", null, 10));
        assertThrows(CancellationException.class,
                () -> history(ParentMode.PRIMARY_PARENT_ONLY, true, false, head, "b.txt", () -> true, 10));
        assertEquals(0, open.get());
        repository = null;
    }

    @Test
    void followsMergeParentsByMode() throws Exception {
        final RevCommit merge;
        try (TestRepo repo = TestRepo.init(tmp)) {
            final RevCommit base = repo.write("f.txt", "f").write("g.txt", "g").commit("base");
            repo.write("g.txt", "g2").commit("main");
            repo.git.checkout().setCreateBranch(true).setName("side").setStartPoint(base).call();
            repo.write("f.txt", "f2").commit("side");
            repo.git.checkout().setName("main").call();
            repo.git.merge().include(repo.git.getRepository().resolve("side")).setMessage("merge").call();
            merge = repo.git.getRepository().parseCommit(repo.git.getRepository().resolve("HEAD"));
        }
        repository = pool.open(tmp);

        final Map<ParentMode, String> expected = Map.of(
                ParentMode.PRIMARY_PARENT_ONLY, "[main]",
                ParentMode.UNCHANGED_PARENT_ONLY, "[side]",
                ParentMode.UNCHANGED_AND_PRIMARY_PARENT, "[main, side]",
                ParentMode.ALL_PARENTS, "[main, side]");
        for (Map.Entry<ParentMode, String> entry : expected.entrySet()) {
            final List<String> enqueued = new ArrayList<>();
            new HistoryWalker(entry.getKey(), TrackedCommit::new, true, false).walk(repository,
                    List.of(new State(revision(merge), Settings.of("f.txt"))), (commit, paths, parents, modified) -> {
                        for (Object parent : parents) {
                            enqueued.add(((RevCommit) parent).getShortMessage());
                        }
                        return false;
                    }, null);
            // The mode name is the failure message, so a mismatch shows which mode failed.
            assertEquals(entry.getValue(), enqueued.toString(), entry.getKey().name());
        }
    }

    /**
     * Walks the history of one path from `head` and records message, joined path and modified flag
     * per commit. The visitor returns `false` once `limit` entries exist, which ends the walk.
     */
    private List<String> history(ParentMode mode, boolean followRenames, boolean skipUnmatchedAdditions, RevCommit head,
                                 String path, Monitor monitor, int limit) throws Exception {
        final List<String> result = new ArrayList<>();
        new HistoryWalker(mode, TrackedCommit::new, followRenames, skipUnmatchedAdditions).walk(repository,
                List.of(new State(revision(head), Settings.of(path))), (commit, paths, enqueued, modified) -> {
                    result.add(((RevCommit) commit).getShortMessage() + " " + HistoryWalker.joinPath(paths[0]) + " " + modified);
                    return result.size() < limit;
                }, monitor);
        return result;
    }

    /**
     * Keys are path strings in a `TreeMap`, so results come out sorted by path and compare as
     * fixed text.
     */
    private Map<String, ChangedPath> walk(boolean includeParents, boolean reportUnchanged, List bases, RevCommit head) {
        final Map<String, ChangedPath> result = new TreeMap<>();
        new DiffWalker(repository, includeParents, reportUnchanged).walkChanges(bases, revision(head),
                change -> result.put(change.getPath().get(), change));
        return result;
    }

    /**
     * Reduces changes to path-to-status pairs and renders them as one sorted string like
     * `{b.txt=MODIFIED, ...}`.
     */
    private static String statuses(Map<String, ChangedPath> changes) {
        final Map<String, ChangeStatus> result = new TreeMap<>();
        changes.forEach((path, change) -> result.put(path, change.getStatus()));
        return result.toString();
    }

    private static Revision revision(RevCommit commit) {
        return new CommitRevision(ObjectIds.wrap(commit));
    }
}
