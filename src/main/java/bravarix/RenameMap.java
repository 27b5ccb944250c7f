package bravarix;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The renames and copies between two trees, by old and by new path. Where a rename and copies
 * share an old path, the rename is found by it.
 */
final class RenameMap {

    private final Map byOldPath = new HashMap();
    private final Map byNewPath = new HashMap();

    void add(@NotNull RenameInfo info) {
        byNewPath.put(info.getNewPath(), info);
        if (!info.isCopy() || !byOldPath.containsKey(info.getOldPath())) {
            byOldPath.put(info.getOldPath(), info);
        }
    }

    @Nullable
    RenameInfo getByOldPath(@NotNull Settings path) {
        return (RenameInfo) byOldPath.get(path);
    }

    @Nullable
    RenameInfo getByNewPath(@NotNull Settings path) {
        return (RenameInfo) byNewPath.get(path);
    }
}
