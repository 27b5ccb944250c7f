/*
 * Moves keyboard focus to the control, ignoring whether SWT accepted it.
 */
package bravarix;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class FocusUtil {

    static void setFocus(final @NotNull Control control) {
        control.setFocus();
    }
}
