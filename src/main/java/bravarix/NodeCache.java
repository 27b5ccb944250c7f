package bravarix;

import static bravarix.Check.check;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.ReflogEntry;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches the commit graph as Nodes in a NodeDatabase under the repository's log cache directory.
 * All database access runs while holding a lock that is shared per cache directory.
 */
public class NodeCache implements DatabaseAccessor {

    @NotNull
    private static final Logger log = Loggers.getLogger("git.nodecache");

    /**
     * Holds one lock object per log cache directory, so every NodeCache for the same directory
     * serializes on it. Only lockFor touches this map, and it never removes entries.
     */
    @NotNull
    private static final Map locks = new HashMap<>();

    @NotNull
    private final File dir;

    @NotNull
    private final Object lock;

    /**
     * Opened lazily by openDatabase and guarded by lock. Setting it to null forces the next
     * openDatabase call to reopen it, which is done after a StaleCacheException or a rebuild.
     */
    @Nullable
    private NodeDatabase database;

    public NodeCache(File dir) {
        this.dir = dir;
        // Keyed by the File path, so only instances built with an equal path share a lock.
        lock = lockFor(getLogCacheDir());
    }

    @Override
    public void runWithDatabase(DatabaseAction action) throws NodeCacheException {
        synchronized (lock) {
            try {
                action.run(new DatabaseView(openDatabase()));
            } catch (IOException ex) {
                throw new NodeCacheException(ex);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        log.debug("Finalizing node cache " + Debugging.describe(this));
    }

    /**
     * Returns the repository directory.
     * @return the repository directory
     */
    public File getDir() {
        return dir;
    }

    @SneakyThrows
    public void walk(@NotNull Collection roots, @NotNull NodeVisitor visitor, @NotNull NodeSource source) {
        synchronized (lock) {
            try {
                final NodeDatabase db = openDatabase();
                final Set seen = new HashSet();
                // Sorts by descending timestamp, with ties broken by id name. The check matters
                // because a TreeSet silently drops an element that compares equal to another, so
                // two distinct nodes must never tie.
                final SortedSet queue = new TreeSet<Node>((node1, node2) -> {
                    int d = -Long.compare(node1.getTimestamp(), node2.getTimestamp());
                    if (d == 0) {
                        d = node1.getId().name().compareTo(node2.getId().name());
                    }
                    check(d != 0 || node1 == node2);
                    return d;
                });
                for (Root root : ((Collection<Root>) roots)) {
                    if (seen.add(root)) {
                        final NodeId rootId = NodeIds.idOfRoot(root);
                        final Node node = source.resolve(db.get(rootId));
                        if (node != null) {
                            queue.add(node);
                        } else {
                            log.warn("Root commit '" + root + "' not found -- probably it's no commit object?");
                        }
                    }
                }
                while (!queue.isEmpty()) {
                    // A stored child always has a larger timestamp than its parents, so taking the
                    // maximum guarantees a node is visited before any of its parents.
                    final Node node = (Node) queue.first();
                    queue.remove(node);
                    if (!visitor.process(node)) {
                        return;
                    }
                    for (NodeId parent : node.getParents()) {
                        if (seen.add(parent)) {
                            // getNode throws IOException if a parent is not cached, which surfaces
                            // as NodeCacheException.
                            queue.add(source.resolve(getNode(parent, db)));
                        }
                    }
                }
            } catch (IOException ex) {
                throw new NodeCacheException(ex);
            }
        }
    }

    /**
     * Updates the cache for the specified roots.
     * @param roots the roots to build the cache for
     * @param repositoryProvider provides the repository
     * @param listener progress indicator
     */
    public void updateCache(@NotNull Collection roots, @NotNull RepositoryProvider repositoryProvider,
            @NotNull NodeListener listener) {
        // The ShallowState is discarded, so callers of this overload never see the rebuild flag.
        updateCacheWithOptions(roots, repositoryProvider, new ShallowState(), listener);
    }

    @SneakyThrows
    public void updateCacheWithOptions(@NotNull Collection roots, @NotNull RepositoryProvider repositoryProvider,
            @NotNull ShallowState options, @NotNull NodeListener listener) {
        if (log.isDebugEnabled()) {
            log.debug("Updating node cache at " + dir + " for " + roots.size() + " roots");
        }
        synchronized (lock) {
            final long start = System.currentTimeMillis();
            try {
                for (int retryCount = 0; ; ++retryCount) {
                    try {
                        final JGitRepository repository = repositoryProvider.getRepository();
                        // The repository must be the one this cache was built for.
                        check(repository.getDirectory().equals(dir));

                        // This may clear the database and set options' rebuild flag when the
                        // stored shallow state no longer matches the repository.
                        final NodeDatabase db = prepareForShallow(repository.getObjectReader(), options);
                        final Set missingRoots = new HashSet();
                        for (Object obj : roots) {
                            final Root root = (Root) obj;
                            // Fast path: if every requested root is already cached, the whole
                            // update is skipped.
                            if (db.get(NodeIds.idOfRoot(root)) == null) {
                                missingRoots.add(root);
                            }
                        }
                        if (missingRoots.isEmpty()) {
                            final long end = System.currentTimeMillis();
                            log.debug("  ... everything up-to-date (took " + (end - start) + "ms)");
                            return;
                        }
                        if (!log.isDebugEnabled()) {
                            // if we are out-of-date, log as INFO, not (the default) DEBUG
                            log.info("Actually updating node cache at " + dir + " for " + roots.size() + " roots");
                        }

                        // find all root references that are not yet cached
                        deleteStaleFiles();
                        // Once an update is needed, all ref tips and reflog ids are cached in the
                        // same pass.
                        for (Root root : (Set<Root>) collectRefIds(repository)) {
                            if (db.get(NodeIds.idOfRoot(root)) == null) {
                                missingRoots.add(root);
                            }
                        }

                        NoShallowRevWalk revWalk = newRevWalk(repository);
                        // for the known shallow commits, find the immediate parent commits
                        // they are treated as normal commits, except for their time, which is set to -1.
                        // if walking the commits from the roots, we hit a shallow commit,
                        // we do not go on 'behind' it to its parent commits, because those are
                        // already known. thus, they need to be included in the walk
                        final Set shallowParents = new HashSet();
                        final ObjectReader reader = repository.getObjectReader();
                        for (ObjectId shallowCommit : reader.getShallowCommits()) {
                            for (RevCommit parent : revWalk.parseCommit(shallowCommit).getParents()) {
                                try {
                                    reader.open(parent);
                                } catch (MissingObjectException ex) {
                                    // commit unknown => parent of a shallow commit
                                    shallowParents.add(parent);
                                }
                            }
                        }

                        // Find all previously unknown commits, and their unknown parents, ...
                        // First, walk the graph downwards (rootwards) from the roots to collect the necessary data
                        // and to know which of the nodes cannot be proccessed immediately because we need to
                        // wait until we find out when its parents are.
                        final List queue = new ArrayList();
                        final Map states = new HashMap();
                        for (Root root : ((Set<Root>) missingRoots)) {
                            final NodeId rootId = NodeIds.idOfRoot(root);
                            final NodeState state = getOrCreateState(rootId, states);
                            try {
                                // Roots that are not commits are skipped quietly. Missing objects
                                // are skipped with a warning.
                                revWalk.parseCommit(rootId);
                            } catch (IncorrectObjectTypeException ex) {
                                log.debug(ex.getMessage());
                                continue;
                            } catch (MissingObjectException ex) {
                                log.warn(ex.getMessage());
                                continue;
                            }
                            queue.add(state);
                        }
                        while (!queue.isEmpty()) {
                            final NodeState state = (NodeState) queue.remove(0);

                            // visit every node exactly once
                            if (state.visited) {
                                continue;
                            }
                            state.visited = true;

                            // by construction, no node is processed before its dependents.
                            // so, we can be sure that we have not processed this one before.
                            check(state.commitTime == 0);
                            check(state.parents == null);

                            RevCommit commit;
                            try {
                                commit = revWalk.parseCommit(state.nodeId);
                            } catch (MissingObjectException ex) {
                                if (shallowParents.contains(state.nodeId)) {
                                    // all commits with missing parents are marked as shallow...
                                    // a shallow commit is not processed immediately, because its parent is unknown
                                    state.shallow = true;
                                    continue;
                                }
                                // A commit that is missing and is not a known shallow parent means
                                // the object database is incomplete. MissingObjectException is an
                                // IOException, so it ends the update as NodeCacheException.
                                throw ex;
                            }
                            final RevCommit[] parentCommits = ParentResolver.getParents(commit);
                            state.parents = new NodeState[parentCommits.length];
                            for (int j = 0; j < state.parents.length; ++j) {
                                final RevCommit parent = parentCommits[j];
                                state.parents[j] = getOrCreateState(NodeIds.fromObjectId(parent), states);
                            }
                            //record the non-shallow commit time
                            state.commitTime = commit.getCommitTime();
                            if (revWalk.size() > 1000) {
                                // prevent running out of memory...
                                revWalk.close();
                                revWalk = newRevWalk(repository);
                            }

                            // An already cached node takes its stored timestamp, and its parents
                            // are not walked. Its parents' states stay unvisited and never enter
                            // the fringe.
                            final Node existing = db.get(state.nodeId);
                            if (existing != null) {
                                state.timestamp = existing.getTimestamp();
                                continue;
                            }

                            for (NodeState parent : state.parents) {
                                // a node can be processed only after all its parents have been processed.
                                // register this witht the objects
                                state.unresolved.add(parent);
                                parent.dependents.add(state);
                                // parents may not yet be stored. they will be processed soon.
                                queue.add(parent);
                            }
                            // commitTime is in seconds and the listener expects milliseconds. The
                            // long literal keeps the product out of int range; for example,
                            // 1700000000 becomes 1700000000000.
                            listener.processing(state.nodeId, 1000L * state.commitTime);
                        }

                        // left:
                        // - fringe: nodes which are still unprocessed but the cache knows the timestamp,
                        //           in particular: already cached nodes, minimal missing nodes
                        // - nodes with no unresolved parents. they can be processed as soon as they end up in the fringe.

                        // order the fringe by date: oldest nodes come first.
                        final SortedSet fringe = new TreeSet<NodeState>((s1, s2) -> {
                            int d = Long.compare(s1.commitTime, s2.commitTime);
                            if (d == 0) {
                                d = s1.nodeId.name().compareTo(s2.nodeId.name());
                            }
                            check(d != 0 || s1 == s2);
                            return d;
                        });
                        for (NodeState state : (Collection<NodeState>) states.values()) {
                            // The starting fringe holds visited states that are already cached,
                            // have no parents, or are shallow (parents still null). Uncached
                            // states that have parents wait until every parent has been drained.
                            if (state.parents != null && state.parents.length != 0 &&
                                    state.timestamp < 0) {
                                continue;
                            }
                            if (!state.visited) {
                                continue;
                            }
                            fringe.add(state);
                        }

                        // Now, walk the nodes in fringe from the leaves to the roots, the order being the dates
                        // of the commits. Because a node can be processed only when all its parents are, each node
                        // in the fringe transfers this knowledge to all its dependents, removing itself from their
                        // set of unresolved parents.
                        final List order = new ArrayList();
                        while (!fringe.isEmpty()) {
                            final NodeState state = (NodeState) fringe.first();
                            fringe.remove(state);
                            order.add(state);
                            // Copied because state.dependents is modified inside the loop.
                            final List<NodeState> dependents = new ArrayList<NodeState>(state.dependents);
                            for (NodeState dep : dependents) {
                                state.dependents.remove(dep);
                                dep.unresolved.remove(state);
                                check(dep.visited);
                                // A dependent joins the fringe only after its last unresolved
                                // parent leaves. This makes order a topological order, with
                                // parents before children.
                                if (dep.unresolved.isEmpty()) {
                                    fringe.add(dep);
                                }
                            }
                        }

                        // add the new nodes to the cache from oldest to newest.
                        // we can assume that because the fringe data structure is correct.
                        long stamp = db.maxTimestamp() + 1;
                        int addCount = 0;
                        for (NodeState state : (List<NodeState>) order) {
                            // Cached nodes are in order only so that they release their
                            // dependents. They are not written again.
                            if (state.timestamp >= 0) {
                                // node already known.
                                check(db.get(state.nodeId) != null);
                                continue;
                            }
                            ++addCount;
                            final int parentCount = state.parents == null ? 0 : state.parents.length;
                            final NodeId[] parents = new NodeId[parentCount];
                            for (int j = 0; j < parentCount; ++j) {
                                final NodeState parent = state.parents[j];
                                check(parent.timestamp >= 0);
                                check(stamp > parent.timestamp);
                                parents[j] = state.parents[j].nodeId;
                            }
                            state.timestamp = stamp;
                            stamp += 1;

                            // Shallow nodes are stored with timestamp -1 plus the shallow flag.
                            // state.timestamp still receives the stamp, so their children pass the
                            // checks above.
                            db.put(Node.create(state.nodeId, parents, state.shallow ? -1 : state.timestamp, state.shallow));
                        }
                        // Writes everything before the return, and the return leaves the retry
                        // loop.
                        db.flush();
                        if (addCount > 0) {
                            final long end = System.currentTimeMillis();
                            log.info("Node cache updated with " + order.size() + " commits for " + missingRoots.size() + " roots at " + dir + " (took " + (end - start) + "ms)");
                        }
                        return;
                    } catch (StaleCacheException ex) {
                        // retry with a freshly opened database
                        if (retryCount > 10) {
                            throw ex;
                        }
                        log.warn(ex.getMessage(), ex);
                        // The next attempt reopens the database through openDatabase.
                        database = null;
                    }
                }
            } catch (IOException ex) {
                throw new NodeCacheException(ex);
            }
        }
    }

    /**
     * Counts the number of nodes in the cache.
     * @return the number of nodes in the cache
     * @throws NodeCacheException iff an IO error occurs
     */
    public int countNodes() throws NodeCacheException {
        final Set seen = new HashSet();
        final Set timestamps = new HashSet();
        int result = 0;
        synchronized (lock) {
            try {
                final NodeDatabase db = openDatabase();
                final long maxTimestamp = db.maxTimestamp();
                final Set toVisit = new HashSet(findRootNodes(db));
                while (!toVisit.isEmpty()) {
                    final Iterator it = toVisit.iterator();
                    final NodeId node = (NodeId) it.next();
                    it.remove();
                    final Node n = getNode(node, db);
                    final long myStamp = n.getTimestamp();
                    check(myStamp <= maxTimestamp);
                    check(timestamps.add(myStamp));
                    ++result;
                    for (NodeId parent : n.getParents()) {
                        final long parentStamp = getNode(parent, db).getTimestamp();
                        check(myStamp > parentStamp);
                        // A parent that several children share is queued only once.
                        if (seen.add(parent)) {
                            toVisit.add(parent);
                        }
                    }
                }
            } catch (IOException ex) {
                throw new NodeCacheException(ex);
            }
        }
        return result;
    }

    private void deleteStaleFiles() throws NodeCacheException {
        // The caller must hold lock. Tips and leaves are reached through openDatabase in the same
        // locked section.
        check(Thread.holdsLock(lock));
        // delete the files in the log cache directory that isCacheFile recognizes
        final File cacheDir = getLogCacheDir();
        if (!cacheDir.isDirectory()) {
            return;
        }
        try {
            File[] listFiles = cacheDir.listFiles();
            // listFiles returns null on an I/O error. Nothing is deleted then.
            if (listFiles == null) {
                return;
            }
            for (File file : listFiles) {
                if (isCacheFile(file)) {
                    FileUtil.delete(file);
                }
            }
        } catch (IOException ex) {
            throw new NodeCacheException(ex);
        }
    }

    /**
     * If any node stored as shallow now exists in the object database, the repository was
     * deepened, so the whole cache is cleared and rebuilt. The caller learns of this through
     * options.
     */
    private NodeDatabase prepareForShallow(@NotNull ObjectReader reader, @NotNull ShallowState options) throws IOException {
        final NodeDatabase db = openDatabase();

        // ensure that we use a new database if the shallow state in the cache
        // is no longer valid.
        boolean dirty = false;
        for (Object shallowNode : db.shallowNodes()) {
            final Node node = (Node) shallowNode;
            dirty |= reader.has(node.getId());
        }
        if (!dirty) {
            return db;
        }
        log.warn("Shallow commits have been reduced, rebuilding entire database");
        db.clear();
        database = null;
        // to inform the caller as well that we rebuilt the cache.
        options.setRebuild(true);
        return openDatabase();
    }

    private NodeDatabase openDatabase() {
        // The caller must hold lock, since database is shared across threads.
        check(Thread.holdsLock(lock));
        if (database != null) {
            return database;
        }

        // remove an old cache file together with its meta file
        final File cacheDir = getLogCacheDir();
        final File oldDb = new File(cacheDir, "cache");
        final File oldMeta = new File(cacheDir, "cache.meta");
        // Both files must exist before either is deleted.
        if (oldDb.isFile() && oldMeta.isFile()) {
            log.info("Cleaning up old cache file '" + oldDb + "'");
            FileUtil.deleteSilently(oldDb);
            FileUtil.deleteSilently(oldMeta);
        }

        database = new NodeDatabase(cacheDir);
        try {
            database.open();
        } catch (IOException ex) {
            log.warn(ex.getMessage(), ex);
            // In strict mode an unreadable database is fatal. Otherwise it is cleared and a new
            // NodeDatabase is returned without calling open() on it.
            if (Debugging.strict) {
                throw new StrictModeException();
            }
            // could not recover from this; make sure we do not try to re-open...
            database.clear();
            database = new NodeDatabase(cacheDir);
        }
        return database;
    }

    @NotNull
    private Set findRootNodes(NodeDatabase db) {
        final Set candidates = new HashSet();
        final HashSet parents = new HashSet();

        for (NodeId id : (Set<NodeId>) db.ids()) {
            final Node n = db.get(id);
            candidates.add(id);
            Collections.addAll(parents, n.getParents());
        }

        candidates.removeAll(parents);
        return candidates;
    }

    private File getLogCacheDir() {
        // File(File, String) resolves the child under dir even with the leading slash.
        return new File(dir, "/smartgit/logcache");
    }

    private static NoShallowRevWalk newRevWalk(JGitRepository repository) {
        return new NoShallowRevWalk(repository.getObjectReader());
    }

    @NotNull
    private static Set collectRefIds(@NotNull JGitRepository repository) {
        final Set objectIds = new HashSet();
        final Map refs = repository.getRefs();
        for (Object o : refs.keySet()) {
            final String name = (String) o;
            final Ref ref = (Ref) refs.get(name);
            final NodeId refId = NodeIds.tryFromObjectId(ref.getObjectId());
            if (refId == null) {
                log.warn("Invalid objectId for ref '" + name + "'.");
                continue;
            }
            objectIds.add(refId);

            // reflog entries
            for (Object p : JGitRepository.reflog(name, repository)) {
                final ReflogEntry entry = (ReflogEntry) p;
                final ObjectId oldId = entry.getOldId();
                if (oldId != null && !ObjectId.zeroId().equals(oldId)) {
                    objectIds.add(NodeIds.fromObjectId(oldId));
                }
                final ObjectId newId = entry.getNewId();
                if (newId != null && !ObjectId.zeroId().equals(newId)) {
                    objectIds.add(NodeIds.fromObjectId(newId));
                }
            }
        }
        return objectIds;
    }

    private static Object lockFor(File dir) {
        // Synchronized on the class because locks is a plain HashMap. computeIfAbsent returns the
        // same object for equal paths.
        synchronized (NodeCache.class) {
            return locks.computeIfAbsent(dir, f -> new Object());
        }
    }

    /**
     * Recognizes numbered .sst or .log files, MANIFEST- files, CURRENT, LOCK, LOG and LOG.old. For
     * example, "000123.log" matches, while "app.log" does not because "app" is not an int.
     */
    private static boolean isCacheFile(File file) {
        final String name = file.getName();
        if (name.endsWith(".sst") || name.endsWith(".log")) {
            try {
                // Both ".sst" and ".log" are four characters, so this strips the extension.
                Integer.parseInt(name.substring(0, name.length() - 4));
                return true;
            } catch (NumberFormatException ignore) {
                return false;
            }
        }
        if (name.startsWith("MANIFEST-")) {
            return true;
        }
        return "CURRENT".equals(name) || "LOCK".equals(name) || "LOG".equals(name) || "LOG.old".equals(name);
    }

    @NotNull
    private static Node getNode(NodeId objectId, NodeDatabase db) throws IOException {
        final Node result = db.get(objectId);
        if (result == null) {
            throw new IOException("Node " + objectId + " not found.");
        }
        return result;
    }

    /**
     * Keeps exactly one NodeState per id, so parents, dependents and unresolved all link the same
     * objects.
     */
    private static NodeState getOrCreateState(NodeId nodeId, Map states) {
        NodeState result = (NodeState) states.get(nodeId);
        if (result == null) {
            result = new NodeState(nodeId);
            states.put(nodeId, result);
        }
        return result;
    }
}
