package bravarix;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Decides where a control is created and what wraps it.
 */
public interface ControlStyle {
    /**
     * @return The composite to create the control in.
     */
    @NotNull
    Composite createLayout(@NotNull Composite parent);

    /**
     * @return The control that stands for the button in its parent.
     */
    @NotNull
    Control wrap(@NotNull Button button);
}
