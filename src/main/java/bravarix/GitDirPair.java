package bravarix;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * gitDir is null when no admin directory was found at creation.
 */
class GitDirPair {
  // the Git admin directory holding objects and configuration
  final File gitDir;
  // the working tree, or null for a bare repository
  final File workTree;

  public GitDirPair(@Nullable File gitDir, @Nullable File workTree) {
    this.gitDir = gitDir;
    this.workTree = workTree;
  }

}
