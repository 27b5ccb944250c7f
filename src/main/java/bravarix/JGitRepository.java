/*
 * Wraps a JGit FileRepository and hands out what callers need from it: parsed commits, reflogs,
 * refs, tree walks and object readers. One shared ObjectReader is created lazily and belongs to
 * this wrapper, so callers must not close it. close releases that reader first and then the
 * repository. Both getObjectReader and close lock on the instance, so the reader is not created
 * while it is being closed. newObjectReader instead returns a fresh reader that the caller owns.
 */
package bravarix;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.ReflogReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps one opened JGit repository. The object reader handed out by getObjectReader is shared and
 * closed together with the repository.
 */
public final class JGitRepository implements AutoCloseable {

    @NotNull
    private final FileRepository delegate;

    /**
     * Null until getObjectReader first runs, and null again after close.
     */
    @Nullable
    private ObjectReader objectReader;

    public JGitRepository(@NotNull FileRepository delegate) {
        this.delegate = delegate;
    }

    /**
     * Parses the commit with the given id, and its tree. IO errors escape unchecked.
     */
    @NotNull
    @SneakyThrows
    public static RevCommit parseCommit(@NotNull JGitRepository repository, @NotNull ObjectId id) {
        // The walk is closed on return, so everything the caller needs is parsed inside this
        // block.
        try (RevWalk walk = new RevWalk(repository.delegate)) {
            final RevCommit commit = walk.parseCommit(id);
            // Also parses the root tree's headers while the walk's reader is still open.
            walk.parseHeaders(commit.getTree());
            return commit;
        }
    }

    /**
     * The reflog entries of the ref, newest first; none when the ref has no reflog.
     */
    @NotNull
    @SneakyThrows
    static List reflog(@NotNull String refName, @NotNull JGitRepository repository) {
        final ReflogReader reader = repository.delegate.getReflogReader(refName);
        // getReflogReader may return null, and then the result is an empty list rather than null.
        return reader != null ? reader.getReverseEntries() : Collections.emptyList();
    }

    @NotNull
    public Repository getDelegate() {
        return delegate;
    }

    /**
     * The admin directory.
     */
    @NotNull
    public File getDirectory() {
        return delegate.getDirectory();
    }

    @NotNull
    public synchronized ObjectReader getObjectReader() {
        // The synchronized method keeps two threads from each creating a reader and one of them
        // being lost unclosed.
        if (objectReader == null) {
            objectReader = delegate.newObjectReader();
        }
        return objectReader;
    }

    @NotNull
    public ObjectReader newObjectReader() {
        // The caller owns this reader and must close it, because close() of this wrapper does not
        // track it.
        return delegate.newObjectReader();
    }

    @NotNull
    public TreeWalk createTreeWalk() {
        return new TreeWalk(delegate);
    }

    @Nullable
    public ObjectId resolve(@NotNull String revision) throws IOException {
        return delegate.resolve(revision);
    }

    /**
     * All refs, HEAD included, by name.
     */
    @NotNull
    public Map<String, Ref> getAllRefs() {
        return delegate.getAllRefs();
    }

    @NotNull
    public Map<String, Ref> getRefs() {
        // The same map as getAllRefs, HEAD included.
        return getAllRefs();
    }

    @Nullable
    public Ref findRef(@NotNull String name) throws IOException {
        return delegate.findRef(name);
    }

    @NotNull
    public ObjectDatabase getObjectDatabase() {
        return delegate.getObjectDatabase();
    }

    /**
     * @return false when closing failed.
     */
    public boolean tryClose() {
        try {
            // Only RuntimeExceptions are caught, so Errors still propagate.
            close();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public synchronized void close() {
        // The shared reader is closed before the repository it reads from. Setting it to null
        // keeps a later close from closing it twice.
        if (objectReader != null) {
            objectReader.close();
            objectReader = null;
        }
        delegate.close();
    }
}
