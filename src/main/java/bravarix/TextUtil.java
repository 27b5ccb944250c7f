package bravarix;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

final class TextUtil {

    /**
     * Makes Ctrl+A (Command+A on macOS) select all of the text, which not every platform does.
     */
    static void configure(final @NotNull Text text) {
        text.addListener(SWT.KeyDown, event -> {
            if (event.stateMask == SWT.MOD1 && event.keyCode == 'a') {
                text.selectAll();
            }
        });
    }
}
