package bravarix;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * A context bound to a tracked shell.
 * Depending on the shell activity, this context may return a different shell.
 */
class ShellBoundContext implements ShellContext {

    final ShellManager manager;
    final Shell shell;

    ShellBoundContext(final ShellManager manager, final Shell shell) {
        this.manager = manager;
        this.shell = shell;
    }

    @Override
    public Shell getShell() {
        ColorUtil.checkThread();
        final Shell active = manager.findActiveShell();
        if (active != null) {
            return active;
        }
        if (shell.isDisposed()) {
            return null;
        }
        //  Prefer a modal child of the bound shell
        final Shell top = manager.findTopShell(shell);
        if (top != null) {
            Check.assertTrue(!top.isDisposed());
            return top;
        }
        return shell;
    }

    @Override
    public boolean isGlobal() {
        return false;
    }

    @Override
    public boolean accepts(final @NotNull ShellFilter filter) {
        return true;
    }

    @Override
    public void addFilter(final @NotNull ShellFilter filter) {
    }
}
