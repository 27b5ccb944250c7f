/*
 * Keys a repository by its directory's absolute path; toKey(Object) first casts its argument to
 * GitRepository.
 */
package bravarix;

class RepositoryPathKey extends AbstractKeyMapper {
  protected String toKey(GitRepository repository) {
    return repository.getDirectory().getAbsolutePath();
  }

  @Override
  protected String toKey(Object o) {
    return toKey((GitRepository) o);
  }
}
