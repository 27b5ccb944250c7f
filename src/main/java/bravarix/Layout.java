package bravarix;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Places sibling controls in the order they are given, first to last among their parent's
 * children, which is the order the parent's layout shows them in.
 */
public final class Layout {

    private Control last;

    public void setControl(@NotNull Control control) {
        if (last == null) {
            control.moveAbove(null);
        } else {
            control.moveBelow(last);
        }
        last = control;
    }
}
