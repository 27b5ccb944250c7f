package bravarix;

import java.io.File;

import org.eclipse.swt.program.Program;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Launcher {

    private static final Logger log = Loggers.getLogger("bravarix.launcher");

    /**
     * Opens the file or runs the program the name gives; an executable name runs in parent. A
     * failure is logged.
     */
    static void launch(final @Nullable File parent, final @NotNull String name, final @NotNull ShellContext context, final @NotNull Options options) {
        if (!Program.launch(name, parent != null ? parent.getPath() : null)) {
            log.warn("Could not launch '" + name + "'.");
        }
    }
}
