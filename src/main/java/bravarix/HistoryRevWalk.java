/*
 * A JGit RevWalk whose commits are built by the owning HistoryWalker's CommitFactory. Parsed
 * commits can thus carry path-tracking state.
 */
package bravarix;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

class HistoryRevWalk extends RevWalk {
    final HistoryWalker walker;

    HistoryRevWalk(HistoryWalker walker, ObjectReader objectReader) {
        super(objectReader);
        this.walker = walker;
    }

    @Override
    protected RevCommit createCommit(AnyObjectId id) {
        return (RevCommit) walker.commitFactory.createCommit(id);
    }
}
