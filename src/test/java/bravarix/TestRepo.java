/*
 * Builds throwaway JGit repositories for tests. `init` creates a repository whose initial branch
 * is `main`. `write` and `remove` stage changes and return `this` for chaining, and `commit`
 * records them under a fixed identity. Because the commit time advances one second per commit, ids
 * and timestamps come out predictable across runs.
 */
package bravarix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A repository made by a test, with commits one second apart.
 */
final class TestRepo implements AutoCloseable {

    final File dir;
    final Git git;
    /**
     * Epoch milliseconds of the base time; it only grows, by 1000 per commit.
     */
    private long time = 1_700_000_000_000L;

    private TestRepo(File dir, Git git) {
        this.dir = dir;
        this.git = git;
    }

    static TestRepo init(File dir) throws Exception {
        return new TestRepo(dir, Git.init().setDirectory(dir).setInitialBranch("main").call());
    }

    /**
     * The path is relative to `dir`; missing parent directories are created and only that path is
     * staged.
     */
    TestRepo write(String path, String content) throws Exception {
        final File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        git.add().addFilepattern(path).call();
        return this;
    }

    /**
     * Stages the removal and deletes the file from the working tree, as `git rm` does.
     */
    TestRepo remove(String path) throws Exception {
        git.rm().addFilepattern(path).call();
        return this;
    }

    RevCommit commit(String message) throws Exception {
        // Incremented before use, so the first commit is stamped 1 000 ms after the base time, the
        // second 2 000 ms, and so on.
        time += 1000;
        final PersonIdent ident = new PersonIdent("Tester", "tester@example.com", Instant.ofEpochMilli(time), ZoneOffset.UTC);
        return git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).call();
    }

    /**
     * Runs an external command in `dir` with the parent's standard streams and waits for it. A
     * non-zero exit code becomes an `IOException` naming the command.
     */
    static void run(File dir, String... command) throws IOException, InterruptedException {
        final Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("Failed: " + String.join(" ", command));
        }
    }

    @Override
    public void close() {
        git.close();
    }
}
