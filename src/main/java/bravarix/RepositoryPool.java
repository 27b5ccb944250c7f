package bravarix;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out GitRepository objects by directory. Sharing and locking are left to implementations.
 * GitRepository.release() forwards to this pool, so either path ends up here.
 */
public interface RepositoryPool {

  /**
   * Returns a repository located in the specified directory.
   *
   * <p><strong>Attention:</strong> Invoking this method on a
   * {@link bravarix.LockingRepositoryPool} locks the respective repository,
   * potentially blocking other threads. Therefore each call of this method
   * <em>must</em> be paired with a call to {@linkplain #release(GitRepository) release()},
   * preferably in a {@code finally} block.
   *
   * @param directory the directory holding the repository.
   * @return the repository contained in {@code directory}.
   * @see #release(GitRepository)
   */
  @NotNull GitRepository open(@NotNull File directory);

  /**
   * Disposes a repository and releases it's locks.
   *
   * <p><strong>Attention:</strong> This method <em>must</em> be called after
   * any call to {@linkplain #open(java.io.File) open()}, preferably in a
   * {@code finally} block.
   *
   * @param repository the repository to dispose.
   * @see #open(java.io.File)
   */
  void release(@NotNull GitRepository repository);
}
