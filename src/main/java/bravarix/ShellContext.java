package bravarix;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the shell to open a dialog on.
 */
public interface ShellContext {
    @Nullable
    Shell getShell();

    /**
     * @return Whether the context is bound to no shell.
     */
    boolean isGlobal();

    boolean accepts(@NotNull ShellFilter filter);

    void addFilter(@NotNull ShellFilter filter);
}
