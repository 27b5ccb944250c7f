package bravarix;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;

/**
 * The id of a commit-graph node. It is an ObjectId, so it equals a RevCommit of the same id.
 */
public final class NodeId extends ObjectId implements Root {

    NodeId(AnyObjectId id) {
        super(id);
    }
}
