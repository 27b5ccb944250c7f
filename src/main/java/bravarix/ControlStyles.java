/*
 * Holds ready-made ControlStyle instances. DEFAULT creates a control as a direct child of the
 * given parent and lets a button stand for itself, with no wrapping composite.
 */
package bravarix;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class ControlStyles {

    /**
     * Creates controls in the parent itself and wraps nothing.
     */
    public static final ControlStyle DEFAULT = new ControlStyle() {
        @NotNull
        @Override
        public Composite createLayout(final @NotNull Composite parent) {
            // Returning the parent unchanged means no extra composite is made.
            return parent;
        }

        @NotNull
        @Override
        public Control wrap(final @NotNull Button button) {
            return button;
        }
    };
}
