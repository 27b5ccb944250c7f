/*
 * Supplies the JGitRepository that callers work on, never null by contract.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

public interface RepositoryProvider {
    @NotNull
    JGitRepository getRepository();
}
