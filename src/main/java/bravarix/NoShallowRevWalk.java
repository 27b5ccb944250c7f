package bravarix;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * RevWalk that ignores the initialization of shallow commits.
 */
final class NoShallowRevWalk extends RevWalk {

    private int size;

    NoShallowRevWalk(ObjectReader reader) {
        super(reader);
    }

    /**
     * Skips the base class's shallow setup. NodeCache finds shallow parents itself through
     * getShallowCommits.
     */
    public void initializeShallowCommits(RevCommit shallow) {
    }

    @Override
    protected RevCommit createCommit(AnyObjectId id) {
        ++size;
        return super.createCommit(id);
    }

    /**
     * @return The number of commits this walk has created.
     */
    int size() {
        return size;
    }
}
