/*
 * Finds the Git admin directory and working tree for a directory, opens a JGit repository on them,
 * and resolves revisions, refs, HEAD and trees to commit ids. The static helpers resolveAdminDir,
 * readGitFile and resolveDirs do the lookup. They handle a .git directory, a .git file holding a
 * gitdir: line, a bare layout, and linked worktrees described by commondir and gitdir files.
 * create never fails: if lookup fails it builds an instance with a null gitDir, so callers use
 * isValid or checkValid, and most accessors reject that case through Check.notNull. getRepository
 * opens the JGit repository once and caches it until close; release hands the instance back to its
 * pool.
 */
package bravarix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitRepository implements RepositoryProvider {
  public static final Logger log = Loggers.getLogger("bravarix.repository");
  public static final Settings gitDirName = Settings.of(".git");

  private final File directory;
  private final RepositoryPool pool;
  private final GitDirPair gitDirs;
  private final FS fileSystem;
  private JGitRepository cachedRepository;

  /**
   * Checks in order: a directory named by gitDirName, then a .git file whose gitdir line parses,
   * then a bare layout with refs and objects subdirectories. The bare layout counts only if the
   * directory is not itself named after the default name. A .git file that cannot be parsed falls
   * through to the bare check, and if nothing matches a RepositoryException is thrown.
   */
  @NotNull
  public static File resolveAdminDir(final File workDir) throws RepositoryException {
    File dotGit = new File(workDir, gitDirName.get());
    if (dotGit.isDirectory()) {
      log.debug(() -> "Admin directory for " + workDir + " found at " + dotGit);
      return dotGit;
    }
    if (dotGit.isFile()) {
      log.debug(() -> ".git file found for " + workDir + " found at " + dotGit);
      File gitDir = readGitFile(dotGit);
      log.debug(() -> ".git file points to " + gitDir);
      if (gitDir != null) {
        return gitDir;
      }
    }

    // a bare repository: the directory itself holds refs and objects
    if (!workDir.getName().equals(gitDirName.getDefault()) && new File(workDir, "refs").isDirectory()
        && new File(workDir, "objects").isDirectory()) {
      log.debug(() -> "Admin directory for " + workDir + " found at " + workDir);
      return workDir;
    }
    throw new RepositoryException("Admin area for repository at '" + workDir + "' does not exist.");
  }

  /**
   * A directory that is not a repository makes resolveAdminDir throw, so this logs at error level
   * before returning false.
   */
  public static boolean isRepository(File path, FS fs) {
    try {
      return isObjectDbPresent(resolveDirs(path, fs), fs);
    } catch (IOException | RepositoryException e) {
      log.error(e::getMessage, e);
    }
    return false;
  }


  /**
   * Recurses upward one parent at a time and returns the first directory that isRepository
   * accepts. For example, /a/b/c with a repository at /a tests /a/b/c, then /a/b, then /a. A
   * relative File runs out of parents early, and the method then returns null.
   */
  @Nullable
  public static File findWorkingTree(File dir, FS fileSystem) {
    log.debug(() -> "Trying to find working tree at " + dir);
    if (isRepository(dir, fileSystem)) {
      return dir;
    }
    File parentDir = dir.getParentFile();
    return parentDir != null ? findWorkingTree(parentDir, fileSystem) : null;
  }

  /**
   * An absolute path is returned as given, not canonicalized; a relative one is joined to basePath
   * and canonicalized. For example, base /r/.git/worktrees/w with "../.." gives /r/.git.
   */
  public static File resolvePath(File basePath, String path) throws IOException {
    File file = new File(path);
    if (file.isAbsolute()) {
      return file;
    }
    file = new File(basePath, path);
    return file.getCanonicalFile();
  }

  /**
   * Loads the system config first and passes it as parent of the user config, so the returned
   * config falls back to system values; checked load failures escape unchecked through
   * SneakyThrows.
   */
  @SneakyThrows
  public static FileBasedConfig loadConfig(FS fs) {
    FileBasedConfig systemConfig = SystemReader.getInstance().openSystemConfig(null, fs);
    systemConfig.load();

    FileBasedConfig userConfig = SystemReader.getInstance().openUserConfig(systemConfig, fs);
    userConfig.load();
    return userConfig;
  }

  /**
   * A failed lookup becomes a pair with a null gitDir and the directory as work tree, so an
   * instance is always returned.
   */
  static GitRepository create(@NotNull File directory, @NotNull RepositoryPool pool, @NotNull FS fileSystem) {
    GitDirPair dirs;
    try {
      dirs = resolveDirs(directory, fileSystem);
    } catch (IOException | RepositoryException e) {
      log.debug(() -> "No admin directory at " + directory + ": " + e.getMessage());
      dirs = new GitDirPair(null, directory);
    }
    return new GitRepository(directory, pool, fileSystem, dirs.gitDir, dirs.workTree);
  }

  GitRepository(@NotNull File directory, @NotNull RepositoryPool pool, @NotNull FS fileSystem,
                @Nullable File gitDir, @Nullable File workTree) {
    this.directory = directory;
    this.pool = pool;
    this.gitDirs = new GitDirPair(gitDir, workTree);
    this.fileSystem = fileSystem;
  }

  /**
   * The cache is cleared even when tryClose fails, so the next getRepository opens a new
   * repository; the new Exception only supplies a stack trace for the warning.
   */
  public synchronized void close() {
    if (cachedRepository != null) {
      if (!cachedRepository.tryClose()) {
        log.warn("Failed to closed repository", new Exception());
      }
      cachedRepository = null;
    }
  }

  /**
   * First treats the text as an abbreviated object id. If that does not parse, is ambiguous or
   * resolves to null, it matches ref names instead. An exact name, refs/heads/X or refs/tags/X
   * beats a ref that only ends in /X, and more than one hit in the winning group is an error. With
   * refs/remotes/a/f and refs/remotes/b/f, "f" finds two suffix matches and is rejected as
   * ambiguous.
   */
  @SneakyThrows
  public Commit resolveRevision(@NotNull String revision) {
    try {
      try {
        AbbreviatedObjectId id = AbbreviatedObjectId.fromString(revision);
        ObjectId oid = getRepository().resolve(id != null ? id.name() : "HEAD");
        if (oid != null) {
          return ObjectIds.wrap(oid);
        }
      } catch (IllegalArgumentException | AmbiguousObjectException e) {
        // not an object id; fall back to matching ref names
      }

      // The leading slash limits suffix matches to whole path segments: "main" matches
      // refs/remotes/origin/main but not refs/heads/domain.
      final String searchName = revision.startsWith("/") ? revision : "/" + revision;
      List<Ref> matchingRefs = new ArrayList<>();
      List<Ref> suffixRefs = new ArrayList<>();
      Map<String, Ref> refs = getRepository().getAllRefs();
      for (String refName : refs.keySet()) {
        if (refName.equals(revision) || refName.equals("refs/heads/" + revision) || refName.equals("refs/tags/" + revision)) {
          matchingRefs.add(refs.get(refName));
        } else if (refName.endsWith(searchName)) {
          suffixRefs.add(refs.get(refName));
        }
      }
      List<Ref> result = matchingRefs.size() > 0 ? matchingRefs : suffixRefs;
      if (result.isEmpty()) {
        throw new RepositoryException("Unknown ref or SHA '" + revision + "'");
      }
      if (result.size() >= 2) {
        throw new RepositoryException("Ambiguous ref '" + revision + "'");
      }
      ObjectId oid = result.get(0).getObjectId();
      // A ref without an object id yields null rather than an exception.
      return oid != null ? ObjectIds.wrap(oid) : null;
    } catch (IOException e) {
      throw new RepositoryException(e);
    }
  }

  /**
   * Opens a separate temporary repository, not the cached one, to check that the object database
   * exists.
   */
  public boolean isValid() {
    return gitDirs.gitDir != null && isObjectDbPresent(gitDirs, fileSystem);
  }

  @SneakyThrows
  public void checkValid() {
    if (!isValid()) {
      log.error(() -> "Repository '" + getDirectory() + "' is not valid.", new Exception());
      throw new RepositoryException("Repository '" + getDirectory() + "' is not valid.");
    }
  }

  /**
   * Synchronized so that concurrent callers share one lazily opened repository;
   * IllegalArgumentException and IOException from opening are rethrown as RepositoryException.
   */
  @NotNull
  @SneakyThrows
  public synchronized JGitRepository getRepository() {
    Check.notNull(gitDirs.gitDir);
    try {
      if (cachedRepository == null) {
        cachedRepository = openRepository(gitDirs, fileSystem);
      }
      return cachedRepository;
    } catch (IllegalArgumentException | IOException e) {
      throw new RepositoryException(e);
    }
  }

  @Nullable
  public Commit findHead() throws RepositoryException {
    Check.notNull(gitDirs.gitDir);
    return resolveCommit(RefRevision.HEAD);
  }

  @NotNull
  public Commit getHead() throws RepositoryException {
    Check.notNull(gitDirs.gitDir);
    Commit head = findHead();
    if (head == null) {
      throw new RepositoryException("Could not resolve HEAD.");
    }
    return head;
  }

  /**
   * A CommitRevision returns its stored commit without touching the repository; any other Revision
   * must be a RefRevision, since it is cast to one.
   */
  @Nullable
  public Commit resolveCommit(@NotNull Revision revision) throws RepositoryException {
    Check.notNull(gitDirs.gitDir);
    if (revision instanceof CommitRevision) {
      return ((CommitRevision) revision).getCommit();
    }
    return resolveRef(((RefRevision) revision).getRefName());
  }

  public Commit requireCommit(@NotNull Revision revision) throws RepositoryException {
    Check.notNull(gitDirs.gitDir);
    Commit commit = resolveCommit(revision);
    if (commit == null) {
      throw new RepositoryException("Could not resolve commit '" + revision.getDisplayName() + "'.");
    }
    return commit;
  }


  /**
   * Tries HEAD, then RefRevision.DEFAULT, then every ref in getAllRefs order, and returns the
   * first that resolves, or null if none resolve.
   */
  @Nullable
  public Commit findDefaultCommit() throws RepositoryException {
    Check.notNull(gitDirs.gitDir);

    Commit result = findHead();
    if (result != null) {
      return result;
    }

    result = resolveCommit(RefRevision.DEFAULT);
    if (result != null) {
      return result;
    }

    for (String refName : Lists.toList(getRepository().getAllRefs().keySet())) {
      result = resolveCommit(RefRevision.of(refName));
      if (result != null) {
        return result;
      }
    }

    return null;
  }

  /**
   * A commit on the TreeRef takes precedence over its revision; either way the commit is parsed
   * and its tree id returned. With neither set, an exception is thrown.
   */
  @Nullable
  @SneakyThrows
  public Commit resolveTree(@NotNull TreeRef treeRef) {
    Check.notNull(gitDirs.gitDir);
    JGitRepository repository = getRepository();
    if (treeRef.getCommit() != null) {
      return ObjectIds.wrap(JGitRepository.parseCommit(repository, ObjectIds.unwrap(treeRef.getCommit())).getTree());
    }

    if (treeRef.getRevision() != null) {
      return ObjectIds.wrap(JGitRepository.parseCommit(repository, ObjectIds.unwrap(requireCommit(treeRef.getRevision()))).getTree());
    }

    throw new RepositoryException("Unknown tree ref " + treeRef);
  }

  @NotNull
  public Owner toOwner(@NotNull Commit commit) {
    Check.notNull(gitDirs.gitDir);
    ObjectId id = ObjectIds.unwrap(commit);
    return wrapCommit(JGitRepository.parseCommit(getRepository(), id));
  }

  @NotNull
  public Owner wrapCommit(@NotNull RevCommit commit) {
    return Owners.fromCommit(commit);
  }

  @NotNull
  public final File getDirectory() {
    return directory;
  }

  /**
   * Returns this instance to the pool it was created with; LockingRepositoryPool then closes it
   * and frees the directory lock, so the instance must not be used afterwards.
   */
  public final void release() {
    pool.release(this);
  }

  @Nullable
  private Commit resolveRef(@NotNull String refName) throws RepositoryException {
    JGitRepository repository = getRepository();
    try {
      Ref ref = repository.findRef(refName);
      return ref == null ? null : RefCommits.fromRef(repository.getDelegate(), ref);
    } catch (IOException e) {
      throw new RepositoryException(e);
    }
  }

  /**
   * Builds a new FileRepository on each call; workTree may be null for bare repositories.
   * getRepository caches the result and isObjectDbPresent closes it.
   */
  @NotNull
  private static JGitRepository openRepository(@NotNull GitDirPair dirs, @NotNull FS fileSystem) throws IOException {
    FileRepositoryBuilder builder = new FileRepositoryBuilder();
    builder.setFS(fileSystem);
    builder.setGitDir(dirs.gitDir);
    builder.setWorkTree(dirs.workTree);

    return new JGitRepository(new FileRepository(builder.setup()));
  }

  /**
   * Decodes with the platform default charset and trims surrounding whitespace; a missing file
   * raises IOException, which resolveDirs propagates.
   */
  private static String readFileContent(File file) throws IOException {
    if (!file.isFile()) {
      throw new IOException("File '" + file + "' does not exist.");
    }
    return new String(FileUtil.readBytes(file)).trim();
  }

  /**
   * Reads only the first line, which must start with "gitdir:". The rest is trimmed and resolved
   * against the .git file's own directory. For example, /w/.git holding "gitdir:
   * ../r/.git/worktrees/w" gives /r/.git/worktrees/w. Every failure, including IOException,
   * returns null.
   */
  @Nullable
  private static File readGitFile(File gitFile) {
    try {
      if (!gitFile.isFile()) {
        return null;
      }

      try (BufferedReader in = new BufferedReader(new FileReader(gitFile))) {
        String gitdirLine = in.readLine();
        if (gitdirLine == null) {
          return null;
        }
        if (!gitdirLine.startsWith("gitdir:")) {
          return null;
        }

        String gitdir = StringUtil.trimToNull(gitdirLine.substring("gitdir:".length()));
        if (gitdir == null) {
          return null;
        }

        return resolvePath(gitFile.getParentFile(), gitdir);
      }
    } catch (IOException e) {
      return null;
    }
  }

  private static boolean isObjectDbPresent(@NotNull GitDirPair dirs, @NotNull FS fileSystem) {
    try (JGitRepository repository = openRepository(dirs, fileSystem)) {
      boolean exists = repository.getObjectDatabase().exists();
      if (!exists) {
        log.debug("objectdb does not exist.");
      }
      return exists;
    } catch (IOException e) {
      log.error(e::getMessage, e);
    }
    return false;
  }

  private static boolean isBare(@NotNull File dir, @NotNull FS fileSystem) {
    try {
      final FileRepositoryBuilder builder = new FileRepositoryBuilder();
      builder.setGitDir(dir);
      builder.setFS(fileSystem);
      return builder.setup().isBare();
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * For a linked worktree, commondir is resolved against the admin directory. The gitdir path is
   * resolved against the common directory's parent, and its parent is taken as the work tree,
   * which must equal directory. For example, gitDir /r/.git/worktrees/w with commondir "../.." and
   * gitdir "/w/.git" gives work tree /w. File equality is textual and directory is never
   * canonicalized, so a relative directory fails this check.
   */
  private static GitDirPair resolveDirs(@NotNull File directory, @NotNull FS fileSystem)
      throws RepositoryException, IOException {

    File gitDir = resolveAdminDir(directory);
    File commondirFile = new File(gitDir, "commondir");
    // a linked worktree: its admin directory points to the common repository
    if (commondirFile.isFile()) {
      File commonGitDir = resolvePath(gitDir, readFileContent(commondirFile));

      File gitDirFile = new File(gitDir, "gitdir");
      String gitdirPath = readFileContent(gitDirFile);
      File workTree;
      if (".git".equals(gitdirPath)) {
        workTree = directory;
      } else {
        workTree = resolvePath(commonGitDir.getParentFile(), gitdirPath).getParentFile();
        if (!Objects.equals(directory, workTree)) {
          log.info("Actual working tree root: " + workTree);
          throw new RepositoryException("gitDir for " + gitDir + " does not point back to " + directory);
        }
      }
      return new GitDirPair(gitDir, workTree);
    }
    File workTree;
    // The work tree is null when the directory is itself the admin directory (bare layout) or JGit
    // reports the repository as bare.
    if (Objects.equals(directory, gitDir) || isBare(gitDir, fileSystem)) {
      workTree = null;
    } else {
      workTree = directory;
    }

    return new GitDirPair(gitDir, workTree);
  }

}
