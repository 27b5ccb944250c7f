package bravarix;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps track of shells and determines the shell to be used as parent when opening a dialog.
 */
public final class ShellManager {

    /**
     * @param context The context whose shell is to be activated.
     */
    public static void activate(@NotNull ShellContext context) {
        // The context may yield no shell, for example when its bound shell is disposed; then
        // nothing is activated.
        final Shell shell = context.getShell();
        if (shell != null) {
            shell.setActive();
        }
    }

    /**
     * Known shells; a shell is removed when it gets closed.
     */
    private final Map shells = new HashMap();

    /**
     * Added by addTask and snapshot by runTasks under the manager's lock. Tasks stay listed, so each
     * runTasks runs all of them.
     */
    private final List tasks = new LinkedList();

    //  The context that is not bound to a specific shell
    private final ShellContext defaultContext;

    /**
     * A listener that removes a closed shell from {@link #shells}.
     * This listener is added to all tracked shells.
     */
    private final Listener disposeListener;

    private boolean hasActive;

    // Methods

    public ShellManager() {
        // The default context ignores its second argument, so passing null here is harmless.
        defaultContext = new DefaultShellContext(this, null);

        disposeListener = new Listener() {
            public void handleEvent(Event event) {
                // Close events come only from tracked shells, so the widget is always a Shell.
                final Shell shell = Check.requireNonNull((Shell)event.widget);
                shells.remove(shell);
            }
        };

        // Records whether any shell is currently active; a null new shell means activation left
        // the application.
        ColorUtil.addActivationListener((old, shell) -> hasActive = (shell != null));
    }

    //  Accessors

    public ShellContext getDefaultContext() {
        return defaultContext;
    }

    /**
     * Tracks the specified shell.
     *
     * @param shell A shell to be tracked.
     * @return A context bound to the specified shell.
     */
    public synchronized ShellContext track(final @NotNull Shell shell) {
        // A shell may be tracked only once; a second track call for it fails this assertion.
        Check.assertTrue(!shells.containsKey(shell));
        // Registered on Close rather than Dispose, so the entry is removed as soon as closing
        // starts.
        shell.addListener(SWT.Close, disposeListener);
        final ShellContext context = new ShellBoundContext(this, shell);
        shells.put(shell, context);
        return context;
    }

    /**
     * Schedules a task for {@link #runTasks()}.
     */
    public synchronized void addTask(final @NotNull ShellTask task) {
        tasks.add(task);
    }

    /**
     * Runs all scheduled shell tasks.
     */
    public void runTasks() {
        // The tasks are copied under the lock and run outside it, so a task may call synchronized
        // methods such as track without holding the monitor.
        final ShellTask[] tasks;
        synchronized (this) {
            if (this.tasks.isEmpty()) {
                return;
            }
            tasks = (ShellTask[]) this.tasks.toArray(new ShellTask[this.tasks.size()]);
        }
        for (final ShellTask task : tasks) {
            task.run();
        }
    }

    /**
     * @return A shell to be used for opening another shell.
     */
    @Nullable
    final Shell findActiveShell() {
        return findActiveShell(null);
    }

    @Nullable
    private Shell findActiveShell(final @Nullable Shell parent) {
        final Shell[] shells;
        if (parent != null) {
            shells = parent.getShells();
        }
        else {
            shells = Display.getCurrent().getShells();
        }
        if (shells.length == 0) {
            if (parent != null && (parent.getStyle() & SWT.APPLICATION_MODAL) != 0) {
                return parent;
            }
            return null;
        }

        for (final Shell shell : shells) {
            //  Shell may have already a dispose request
            if (shell.isDisposed() || ShellFilter.isExcluded(shell)) {
                continue;
            }
            final Shell result = findActiveShell(shell);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Finds the innermost modal child shell of the specified shell.
     *
     * @param shell A shell.
     * @return The found child shell or null.
     */
    @Nullable
    final Shell findTopShell(final @NotNull Shell shell) {
        // Children are assumed alive once the parent is not disposed; see the assertion below.
        if (shell.isDisposed()) {
            return null;
        }
        for (final Shell child : shell.getShells()) {
            Check.assertTrue(!child.isDisposed());
            if (ShellFilter.isExcluded(child)) {
                continue;
            }
            //  Only modal shells are considered
            if ((child.getStyle() & (SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL)) == 0) {
                continue;
            }
            // Only the first modal, non-excluded child is followed; later modal siblings are never
            // examined.
            final Shell parent = findTopShell(child);
            return parent != null ? parent : child;
        }
        return null;
    }
}
