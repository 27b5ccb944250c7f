package bravarix;

import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

final class ColorUtil {

    /**
     * Throws IllegalStateException off the UI thread.
     */
    static void checkThread() {
        if (Display.getCurrent() == null) {
            throw new IllegalStateException("Not on the UI thread");
        }
    }

    /**
     * Calls the listener with the old and the new active shell whenever a shell of the current
     * display is activated or deactivated; the new shell is null when none is active.
     */
    static void addActivationListener(final @NotNull BiConsumer<Shell, Shell> listener) {
        checkThread();
        final Display display = Display.getCurrent();
        final Shell[] active = {display.getActiveShell()};
        final Listener filter = event -> {
            if (event.widget instanceof Shell) {
                final Shell shell = event.type == SWT.Activate ? (Shell) event.widget : null;
                listener.accept(active[0], shell);
                active[0] = shell;
            }
        };
        display.addFilter(SWT.Activate, filter);
        display.addFilter(SWT.Deactivate, filter);
    }
}
