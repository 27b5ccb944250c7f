package bravarix;

import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * RevWalk that ignores the initialization of shallow commits.
 */
final class NoShallowRevWalk extends RevWalk {

    NoShallowRevWalk(ObjectReader reader) {
        super(reader);
    }

    /**
     * Skips the base class's shallow setup. NodeCache finds shallow parents itself through
     * getShallowCommits.
     */
    @Override
    public void initializeShallowCommits(RevCommit shallow) {
    }
}
