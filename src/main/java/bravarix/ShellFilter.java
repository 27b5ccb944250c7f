package bravarix;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Decides which shells the search for a dialog parent passes over.
 */
public interface ShellFilter {

    /**
     * @return Whether the shell is hidden, so that no dialog should open on it.
     */
    static boolean isExcluded(final @NotNull Shell shell) {
        return !shell.isVisible();
    }
}
