/*
 * Tests the repository layer. A `LockingRepositoryPool` blocks a second opener of a directory
 * until the first holder releases it. Static helpers locate admin directories and working trees
 * from plain, linked and bare layouts. Revisions, commits and trees are resolved by name, ref or
 * id. Each repository comes from `TestRepo` or plain JGit calls inside the per-test temporary
 * directory, and tests that open one release it in a `finally` block or explicitly.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryTest {

    @TempDir
    File tmp;

    private final LockingRepositoryPool pool = new LockingRepositoryPool();

    @Test
    void openWaitsForReleaseAndUnheldReleaseFails() throws Exception {
        TestRepo.init(tmp).close();
        final GitRepository first = pool.open(tmp);
        assertTrue(first.isValid());

        final CompletableFuture<GitRepository> second = CompletableFuture.supplyAsync(() -> pool.open(tmp));
        Thread.sleep(300);
        assertFalse(second.isDone());
        first.release();
        // The 10-second timeout turns a lock that is never handed over into a failure instead of a
        // hung test.
        final GitRepository repository = second.get(10, TimeUnit.SECONDS);
        repository.release();
        // The pool no longer holds this repository after the first release, so a second release
        // throws `NoPoolException`.
        assertThrows(NoPoolException.class, repository::release);
    }

    @Test
    void failedOpenFreesTheLock() throws Exception {
        TestRepo.init(tmp).close();
        final File config = new File(tmp, ".git/config");
        final String text = Files.readString(config.toPath());
        // Appending an invalid `bare` value makes `open` throw `IllegalArgumentException` while
        // reading the config.
        Files.writeString(config.toPath(), text + "[core]\n\tbare = maybe\n");
        assertThrows(IllegalArgumentException.class, () -> pool.open(tmp));

        Files.writeString(config.toPath(), text);
        // After the config is restored, opening from another thread must succeed within 10 s. It
        // would block if the failed open had left the lock held.
        CompletableFuture.supplyAsync(() -> pool.open(tmp)).get(10, TimeUnit.SECONDS).release();
    }

    @Test
    void findsRepositories() throws Exception {
        final File work = new File(tmp, "work");
        TestRepo.init(work).close();
        final File adminDir = new File(work, ".git");
        // A working tree resolves to its `.git` directory.
        assertEquals(adminDir, GitRepository.resolveAdminDir(work));

        final File pointer = new File(tmp, "pointer");
        pointer.mkdirs();
        // A `.git` file holding a relative `gitdir:` line is resolved against the pointer
        // directory. The expected value is canonical because the stored path contains `..`.
        Files.writeString(new File(pointer, ".git").toPath(), "gitdir: ../work/.git\n");
        assertEquals(adminDir.getCanonicalFile(), GitRepository.resolveAdminDir(pointer));

        final File bare = new File(tmp, "bare");
        Git.init().setBare(true).setDirectory(bare).call().close();
        assertEquals(bare, GitRepository.resolveAdminDir(bare));

        final File plain = new File(tmp, "plain");
        plain.mkdirs();
        // A directory with no repository yields `RepositoryException` whose message mentions that
        // the directory does not exist.
        final RepositoryException e = assertThrows(RepositoryException.class, () -> GitRepository.resolveAdminDir(plain));
        assertTrue(e.getMessage().contains("does not exist"));
        assertFalse(GitRepository.isRepository(plain, FS.DETECTED));
        assertTrue(GitRepository.isRepository(bare, FS.DETECTED));

        final File sub = new File(work, "a/b");
        sub.mkdirs();
        // `findWorkingTree` climbs from `work/a/b` up to the directory holding `.git`.
        assertEquals(work, GitRepository.findWorkingTree(sub, FS.DETECTED));
        // A relative path is resolved against the given directory and canonicalised, so `../../c`
        // from `work/a/b` becomes `work/c`. An absolute path is returned as given.
        assertEquals(new File(work, "c").getCanonicalFile(), GitRepository.resolvePath(sub, "../../c"));
        assertEquals(plain, GitRepository.resolvePath(sub, plain.getPath()));
    }

    @Test
    void opensLinkedWorkTree() throws Exception {
        // Both paths are canonical so that the admin directory JGit reports compares equal to the
        // expected `File`.
        final File main = new File(tmp, "main").getCanonicalFile();
        final RevCommit commit;
        try (TestRepo repo = TestRepo.init(main)) {
            commit = repo.write("a.txt", "a").commit("first");
        }
        final File linked = new File(tmp, "linked").getCanonicalFile();
        // Needs a `git` executable on the path; it creates branch `side` at the current commit in
        // a linked work tree.
        TestRepo.run(main, "git", "worktree", "add", "-q", "-b", "side", linked.getPath());

        assertTrue(GitRepository.isRepository(linked, FS.DETECTED));
        final GitRepository repository = pool.open(linked);
        try {
            // A linked work tree opens with its own admin directory under the main
            // `.git/worktrees`. `HEAD` points at the commit `side` started from.
            assertEquals(new File(main, ".git/worktrees/linked"), repository.getRepository().getDirectory());
            assertEquals(ObjectIds.wrap(commit), repository.getHead());
        } finally {
            repository.release();
        }
    }

    @Test
    void loadsUserConfig() throws Exception {
        // `newInstance` gives a separate `FS`, so changing its user home does not affect the
        // shared `FS.DETECTED`.
        final FS fs = FS.DETECTED.newInstance();
        fs.setUserHome(tmp);
        Files.writeString(new File(tmp, ".gitconfig").toPath(), "[user]\n\tname = Config Tester\n");
        assertEquals("Config Tester", GitRepository.loadConfig(fs).getString("user", null, "name"));
    }

    @Test
    void resolvesRevisions() throws Exception {
        final RevCommit first;
        final RevCommit second;
        try (TestRepo repo = TestRepo.init(tmp)) {
            first = repo.write("a.txt", "a").commit("first");
            second = repo.write("a.txt", "b").commit("second");
            repo.git.tag().setName("v1").setObjectId(first).setAnnotated(false).call();
            createRef(repo, "refs/remotes/origin/feature/x", first);
            createRef(repo, "refs/remotes/origin/topic/y", first);
            createRef(repo, "refs/remotes/upstream/topic/y", second);
        }
        final GitRepository repository = pool.open(tmp);
        try {
            assertEquals(ObjectIds.wrap(second), repository.resolveRevision(second.name()));
            // An 8-character prefix of a full id resolves as an abbreviated SHA.
            assertEquals(ObjectIds.wrap(first), repository.resolveRevision(first.name().substring(0, 8)));
            // `main` is the initial branch `TestRepo.init` sets, and it points at `second`.
            assertEquals(ObjectIds.wrap(second), repository.resolveRevision("main"));
            assertEquals(ObjectIds.wrap(first), repository.resolveRevision("v1"));
            assertEquals(ObjectIds.wrap(first), repository.resolveRevision("feature/x"));
            assertEquals("Unknown ref or SHA 'nope'",
                    assertThrows(RepositoryException.class, () -> repository.resolveRevision("nope")).getMessage());
            assertEquals("Ambiguous ref 'topic/y'",
                    assertThrows(RepositoryException.class, () -> repository.resolveRevision("topic/y")).getMessage());

            assertEquals(ObjectIds.wrap(second), repository.getHead());
            final Commit commit = ObjectIds.wrap(first);
            assertEquals(commit, repository.resolveCommit(new CommitRevision(commit)));
            assertEquals(ObjectIds.wrap(second), repository.requireCommit(RefRevision.of("refs/heads/main")));
            // For a missing ref, `resolveCommit` returns `null` while `requireCommit` throws
            // `RepositoryException`.
            assertNull(repository.resolveCommit(RefRevision.of("refs/heads/none")));
            assertThrows(RepositoryException.class, () -> repository.requireCommit(RefRevision.of("refs/heads/none")));

            // A `TreeRef` is resolved from its commit when given, else from its revision. With
            // neither given it throws.
            assertEquals(ObjectIds.wrap(first.getTree()), repository.resolveTree(new TreeRef(commit, null)));
            assertEquals(ObjectIds.wrap(second.getTree()), repository.resolveTree(new TreeRef(null, RefRevision.of("refs/heads/main"))));
            assertThrows(RepositoryException.class, () -> repository.resolveTree(new TreeRef(null, null)));

            // The owner comes from the fixed author identity `TestRepo.commit` writes.
            final Owner owner = repository.toOwner(commit);
            assertEquals("Tester", owner.getName());
            assertEquals("tester@example.com", owner.getEmail());
        } finally {
            repository.release();
        }
    }

    @Test
    void findsDefaultCommitWhenHeadIsUnborn() throws Exception {
        final RevCommit commit;
        try (TestRepo repo = TestRepo.init(tmp)) {
            commit = repo.write("a.txt", "a").commit("first");
            // `HEAD` is linked to a branch that does not exist, making it unborn while `main`
            // still holds the commit.
            repo.git.getRepository().updateRef("HEAD").link("refs/heads/unborn");
        }
        final GitRepository repository = pool.open(tmp);
        try {
            // With an unborn `HEAD`, `findHead` returns `null` and `getHead` throws.
            // `findDefaultCommit` still finds the commit on `main`.
            assertNull(repository.findHead());
            assertThrows(RepositoryException.class, repository::getHead);
            assertEquals(ObjectIds.wrap(commit), repository.findDefaultCommit());
        } finally {
            repository.release();
        }
    }

    /**
     * Writes the ref straight through JGit without checking the result of `update()`.
     */
    private static void createRef(TestRepo repo, String name, RevCommit commit) throws Exception {
        final RefUpdate update = repo.git.getRepository().updateRef(name);
        update.setNewObjectId(commit);
        update.update();
    }
}
