/*
 * Receives each commit HistoryWalker visits, with its paths, queued parents and modification flag;
 * false stops the walk.
 */
package bravarix;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ResultProcessor {
    boolean process(@NotNull Object commit,
                    String[] [] paths,
                    @NotNull List enqueued,
                    boolean modificationHappened);
}
