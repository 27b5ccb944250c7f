/*
 * Builds the commit objects HistoryRevWalk creates; HistoryWalker requires TrackedCommit
 * instances.
 */
package bravarix;

import org.eclipse.jgit.lib.AnyObjectId;

public interface CommitFactory {
    Object createCommit(AnyObjectId id);
}
