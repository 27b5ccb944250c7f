package bravarix;

import org.eclipse.jgit.revwalk.RevCommit;

final class ParentResolver {

    /**
     * The parents of a parsed commit; they may still be unparsed themselves.
     */
    static RevCommit[] getParents(RevCommit commit) {
        return commit.getParents();
    }
}
