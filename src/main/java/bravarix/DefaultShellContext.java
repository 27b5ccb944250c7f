package bravarix;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A global context that returns the active shell found by the manager.
 */
class DefaultShellContext implements ShellContext {

    final ShellManager manager;

    private DefaultShellContext(final ShellManager manager) {
        this.manager = manager;
    }

    @Override
    @Nullable
    public Shell getShell() {
        ColorUtil.checkThread();
        return manager.findActiveShell();
    }

    @Override
    public boolean isGlobal() {
        // Not bound to any shell, so this context applies application-wide.
        return true;
    }

    @Override
    public boolean accepts(final @NotNull ShellFilter filter) {
        return true;
    }

    @Override
    public void addFilter(final @NotNull ShellFilter filter) {
    }

    //  Used by ShellManager, which cannot access the private constructor
    DefaultShellContext(final ShellManager manager, final ShellBoundContext context) {
        this(manager);
    }
}
