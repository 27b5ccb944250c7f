package bravarix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The cached nodes, held in memory and kept in the file "nodes.db" of the directory. It works,
 * empty, before open() is called. The file holds a magic number, the node count, and per node its
 * id, timestamp, shallow flag and parent ids.
 */
final class NodeDatabase {

    private static final int MAGIC = 0x4e4f4431;

    @NotNull
    private final File file;

    private final Map nodes = new HashMap();

    private long maxTimestamp;

    private boolean dirty;

    NodeDatabase(@NotNull File dir) {
        file = new File(dir, "nodes.db");
    }

    /**
     * Reads the file, if there is one. A file that is no node database or is cut short throws.
     */
    void open() throws IOException {
        if (!file.isFile()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("'" + file + "' is no node database.");
            }
            for (int count = in.readInt(); count > 0; --count) {
                final NodeId id = readId(in);
                final long timestamp = in.readLong();
                final boolean shallow = in.readBoolean();
                final NodeId[] parents = new NodeId[in.readUnsignedShort()];
                for (int i = 0; i < parents.length; ++i) {
                    parents[i] = readId(in);
                }
                put(Node.create(id, parents, timestamp, shallow));
            }
        }
        dirty = false;
    }

    @Nullable
    Node get(@NotNull NodeId id) {
        return (Node) nodes.get(id);
    }

    void put(@NotNull Node node) {
        nodes.put(node.getId(), node);
        maxTimestamp = Math.max(maxTimestamp, node.getTimestamp());
        dirty = true;
    }

    /**
     * Writes all nodes to the file, when any were put since the last write.
     */
    void flush() throws IOException {
        if (!dirty) {
            return;
        }
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(MAGIC);
            out.writeInt(nodes.size());
            final byte[] raw = new byte[Constants.OBJECT_ID_LENGTH];
            for (Iterator i = nodes.values().iterator(); i.hasNext();) {
                final Node node = (Node) i.next();
                node.getId().copyRawTo(raw, 0);
                out.write(raw);
                out.writeLong(node.getTimestamp());
                out.writeBoolean(node.shallow);
                out.writeShort(node.getParents().length);
                for (NodeId parent : node.getParents()) {
                    parent.copyRawTo(raw, 0);
                    out.write(raw);
                }
            }
        }
        dirty = false;
    }

    /**
     * The largest timestamp stored, 0 when there is none.
     */
    long maxTimestamp() {
        return maxTimestamp;
    }

    /**
     * Drops all nodes and deletes the file.
     */
    void clear() {
        nodes.clear();
        maxTimestamp = 0;
        dirty = false;
        FileUtil.deleteSilently(file);
    }

    @NotNull
    List shallowNodes() {
        final List result = new ArrayList();
        for (Iterator i = nodes.values().iterator(); i.hasNext();) {
            final Node node = (Node) i.next();
            if (node.shallow) {
                result.add(node);
            }
        }
        return result;
    }

    @NotNull
    Set ids() {
        return nodes.keySet();
    }

    @NotNull
    private static NodeId readId(@NotNull DataInputStream in) throws IOException {
        final byte[] raw = new byte[Constants.OBJECT_ID_LENGTH];
        in.readFully(raw);
        return NodeIds.fromObjectId(ObjectId.fromRaw(raw));
    }
}
