/*
 * Tests a cache that stores commit graph nodes in a `nodes.db` file under a repository's admin
 * directory, filled from the given roots plus whatever the repository's refs and reflogs reach.
 * Each test opens its repository through a per-test `LockingRepositoryPool` and keeps it in
 * `repository`, so the after-each hook can release it. Most tests build three linear commits with
 * `cacheOfThreeCommits`, then reopen the cache from its directory to check what was persisted. The
 * checks cover walk order, node contents, a corrupt database, shallow clones and rebuilds.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeCacheTest {

    @TempDir
    File tmp;

    private final LockingRepositoryPool pool = new LockingRepositoryPool();
    private GitRepository repository;
    /**
     * Filled by `cacheOfThreeCommits` or by the test itself, so helpers and assertions share the
     * same commit objects.
     */
    private RevCommit first;
    private RevCommit second;
    private RevCommit third;

    @AfterEach
    void release() {
        // `Debugging.strict` is a static flag that one test turns on. It is reset here so that a
        // failed assertion in that test cannot leave strict mode on for later tests.
        Debugging.strict = false;
        if (repository != null) {
            repository.release();
        }
    }

    @Test
    void updatesFromRootsRefsAndReflogs() throws Exception {
        final RevCommit amended;
        final RevCommit other;
        try (TestRepo repo = TestRepo.init(tmp)) {
            first = repo.write("a.txt", "a").commit("first");
            amended = repo.write("a.txt", "b").commit("to amend");
            second = repo.git.commit().setAmend(true).setMessage("amended").call();
            // The new branch starts at `first`, so `other` shares no commit with `main` beyond the
            // root.
            repo.git.checkout().setCreateBranch(true).setName("other").setStartPoint(first).call();
            other = repo.write("o.txt", "o").commit("other");
        }
        repository = pool.open(tmp);
        final File adminDir = repository.getRepository().getDirectory();

        final Set<ObjectId> processed = new HashSet<>();
        // The listener records each node id the update reports. The expected set shows every
        // reachable commit is reported once on an empty cache.
        new NodeCache(adminDir).updateCache(List.of(id(second)), repository, (nodeId, timestamp) -> processed.add(nodeId));
        assertEquals(Set.of(first, amended, second, other), processed);

        final File file = databaseFile(adminDir);
        // Setting the modification time to zero lets the check after the second update tell
        // whether the database file was rewritten. Because every root is already cached, nothing
        // is reported and the file keeps its time.
        assertTrue(file.setLastModified(0));
        processed.clear();
        final NodeCache cache = new NodeCache(adminDir);
        cache.updateCache(List.of(id(second), id(other)), repository, (nodeId, timestamp) -> processed.add(nodeId));
        assertTrue(processed.isEmpty());
        assertEquals(0, file.lastModified());
        // Four nodes: `first`, `amended`, `second` and `other`.
        assertEquals(4, cache.countNodes());
    }

    @Test
    void rebuildsUnreadableDatabaseUnlessStrict() throws Exception {
        final NodeCache cache = cacheOfThreeCommits();
        final File file = databaseFile(repository.getRepository().getDirectory());
        Files.writeString(file.toPath(), "garbage");

        Debugging.strict = true;
        assertThrows(StrictModeException.class, () -> new NodeCache(cache.getDir()).countNodes());
        // Turned off before the rebuild so the cache can discard the unreadable file instead of
        // throwing.
        Debugging.strict = false;

        final NodeCache rebuilt = new NodeCache(cache.getDir());
        assertEquals(0, rebuilt.countNodes());
        rebuilt.updateCache(List.of(id(third)), repository, NodeListener.DUMMY);
        // A fresh `NodeCache` reads from disk, so three nodes here prove the rebuilt database was
        // written out.
        assertEquals(3, new NodeCache(cache.getDir()).countNodes());
    }

    @Test
    void walksNewestFirst() throws Exception {
        final NodeCache cache = cacheOfThreeCommits();
        final List<ObjectId> visited = new ArrayList<>();
        final CachedWalker walker = new CachedWalker(cache, node -> node);
        walker.walk(List.of(id(ObjectId.zeroId()), id(third)), node -> visited.add(node.getId()));
        assertEquals(List.of(third, second, first), visited);

        visited.clear();
        walker.walk(List.of(id(third)), node -> visited.add(node.getId()) && false);
        assertEquals(List.of(third), visited);
    }

    @Test
    void readsNodes() throws Exception {
        final NodeCache cache = cacheOfThreeCommits();
        final Node[] nodes = new Node[2];
        // The view is only usable inside the callback, so the nodes are copied out through an
        // array the lambda can write to.
        cache.runWithDatabase(view -> {
            nodes[0] = view.get(id(first));
            nodes[1] = view.get(id(second));
        });
        assertArrayEquals(new NodeId[] {id(first)}, nodes[1].getParents());
        // `TestRepo` spaces commits one second apart, so the later commit's timestamp is strictly
        // greater.
        assertTrue(nodes[1].getTimestamp() > nodes[0].getTimestamp());
    }

    @Test
    void cachesShallowClone() throws Exception {
        final File source = new File(tmp, "source");
        cacheOfThreeCommits();
        final File clone = new File(tmp, "clone");
        Git.cloneRepository().setURI(source.toURI().toString()).setDirectory(clone).setDepth(1).call().close();
        assertTrue(new File(clone, ".git/shallow").isFile());
        // The source repository is released before the clone is opened, so the field holds a
        // single pooled repository for the after-each hook.
        repository.release();
        repository = pool.open(clone);

        final NodeCache cache = new NodeCache(repository.getRepository().getDirectory());
        cache.updateCache(List.of(id(third)), repository, NodeListener.DUMMY);
        assertEquals(1, cache.countNodes());
    }

    @Test
    void rebuildsWhenShallowNodeIsPresent() throws Exception {
        final NodeCache cache = cacheOfThreeCommits();
        // `NodeDatabase` takes the directory that contains `nodes.db`, hence the parent of the
        // located file.
        final NodeDatabase database = new NodeDatabase(databaseFile(cache.getDir()).getParentFile());
        database.put(Node.create(id(first), new NodeId[0], -1, true));
        // Flushed so the reopened cache sees the injected node on disk.
        database.flush();

        final ShallowState state = new ShallowState();
        final NodeCache reopened = new NodeCache(cache.getDir());
        reopened.updateCacheWithOptions(List.of(id(third)), repository, state, NodeListener.DUMMY);
        assertTrue(state.isRebuild());
        assertEquals(3, reopened.countNodes());

        // A second update over the rebuilt database reports no rebuild, because the flagged node
        // was replaced.
        final ShallowState unchanged = new ShallowState();
        reopened.updateCacheWithOptions(List.of(id(third)), repository, unchanged, NodeListener.DUMMY);
        assertFalse(unchanged.isRebuild());
    }

    /**
     * Builds `first`, `second` and `third` in `tmp/source` and opens it through the pool. It then
     * fills a cache from `third`, which reaches all three commits.
     */
    private NodeCache cacheOfThreeCommits() throws Exception {
        final File dir = new File(tmp, "source");
        try (TestRepo repo = TestRepo.init(dir)) {
            first = repo.write("a.txt", "a").commit("first");
            second = repo.write("a.txt", "b").commit("second");
            third = repo.write("a.txt", "c").commit("third");
        }
        repository = pool.open(dir);
        final NodeCache cache = new NodeCache(repository.getRepository().getDirectory());
        cache.updateCache(List.of(id(third)), repository, NodeListener.DUMMY);
        return cache;
    }

    /**
     * Searches the whole admin directory for `nodes.db` and throws if none exists. The stream is
     * closed because `Files.walk` holds open directory handles.
     */
    private static File databaseFile(File adminDir) throws Exception {
        try (Stream<Path> files = Files.walk(adminDir.toPath())) {
            return files.filter(path -> path.endsWith("nodes.db")).findFirst().orElseThrow().toFile();
        }
    }

    private static NodeId id(ObjectId id) {
        return NodeIds.fromObjectId(id);
    }
}
