package bravarix;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

/**
 * A pool that hands out repository objects under a per-directory lock.
 *
 * <p>While a repository object is in use, no other clients can access the
 * locked repository. Repository objects must be released when no longer used.
 * The pool offers synchronized access, and it is safe to use it
 * from any number of threads.
 *
 * <p>Since open <em>always</em> gives an exclusive repository object, two
 * clients working on the same repository (even for read-only) wait for each
 * other, or risk a deadlock.
 */

public final class LockingRepositoryPool implements RepositoryPool {
  private static final boolean DEBUG = Config.getBoolean("repository.pool.debug", false);
  private static final Logger poolLog = Loggers.getLogger("bravarix.repository.pool");

  /**
   * Keyed by the directory File given to open. An entry lives while it is owned or waited on.
   */
  private final Map entries = new HashMap();
  /**
   * Maps each handed-out repository to a trace of where it was opened. release also uses it to
   * accept repositories that have no entry.
   */
  private final Map creationTraces = new HashMap();
  private Set knownRepositories;

  /**
   * The waiter is registered while entries is still held. Otherwise a concurrent release could see
   * no waiters and drop the entry, and a second entry for the same directory would let two owners
   * in. The wait itself happens outside entries, so other directories are not blocked.
   */
  @NotNull
  @Override
  public GitRepository open(@NotNull File directory) {
    LockOwner we = new LockOwner(Thread.currentThread().getName());
    PoolEntry e;
    synchronized (entries) {
      e = (PoolEntry) entries.get(directory);
      if (e == null) {
        e = new PoolEntry();
        entries.put(directory, e);
      }
      synchronized (e) {
        e.waiters.add(we);
      }
    }
    synchronized (e) {
      if (DEBUG) {
        poolLog.debug("REQUEST: " + directory + " (" + e.waiters + ")", new Exception());
      }
      while (e.owner != null) {
        Monitors.await(e);
      }
      // A waiter is removed only by its own open call, so it must still be listed.
      Check.isTrue(e.waiters.remove(we));
      e.owner = we;
      if (DEBUG) {
        poolLog.debug("LOCK: " + directory + " (" + e.waiters + ")", new Exception());
      }
    }
    // A new GitRepository is built per open, after the lock is taken and outside any monitor. If
    // that fails, the lock is handed on as release does, so later opens do not wait forever.
    GitRepository r;
    try {
      r = createRepository(directory);
    } catch (RuntimeException | Error ex) {
      synchronized (entries) {
        synchronized (e) {
          e.owner = null;
          if (e.waiters.isEmpty()) {
            entries.remove(directory);
          }
          e.notifyAll();
        }
      }
      throw ex;
    }
    synchronized (entries) {
      creationTraces.put(r, new Throwable());
    }
    return r;
  }

  /**
   * Closes the repository before freeing the lock. The entry is found by the repository's
   * directory, so that must equal the File passed to open.
   */
  @Override
  public void release(@NotNull GitRepository repository) {
    File directory = repository.getDirectory();
    disposeRepository(repository);

    synchronized (entries) {
      PoolEntry e = (PoolEntry) entries.get(directory);
      if (e == null) {
        if (knownRepositories == null) {
          throw new NoPoolException();
        }
        boolean known = knownRepositories.contains(repository);
        boolean poolOwned = creationTraces.containsKey(repository);
        Check.isTrue(known || poolOwned);
        return;
      }
      synchronized (e) {
        e.owner = null;
        if (e.waiters.isEmpty()) {
          // Kept while others wait. notifyAll wakes them all, and those that lose loop back to
          // waiting.
          entries.remove(directory);
        }
        e.notifyAll();
        creationTraces.remove(repository);
        if (DEBUG) {
          poolLog.debug("DISPOSE: " + directory + " (" + e.waiters + ")", new Exception());
        }
      }
    }
  }

  private GitRepository createRepository(File directory) {
    return GitRepository.create(directory, this, FS.DETECTED);
  }

  private void disposeRepository(GitRepository repository) {
    repository.close();
  }
}
