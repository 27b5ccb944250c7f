/*
 * Ties a Field to a toolbar button whose clicks call the subclass's run method. The constructor
 * creates an ActionItem that forwards selection back to run() and builds its button in the parent
 * right away. layout places the field first and then the button in the same Layout, and setText
 * writes straight into the field.
 */
package bravarix;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A button that executes some action.
 */
public abstract class ActionButton {
    /**
     * The button model, which executes the intended action.
     */
    private final ToolbarItem item;
    protected final Field field;

    private boolean visible = true;
    private boolean enabled = true;

    // Operations

    /**
     * Runs the action of this button.
     */
    protected abstract void run();

    protected ActionButton(final @NotNull Field field, final @NotNull Image image, final @NotNull String tooltip, final @NotNull Composite parent) {
        this.field = field;

        // The item must exist before createButton is called, and getButton only returns a button
        // once that call has run.
        item = new ActionItem(this, image, tooltip);
        item.createButton(parent);

    }

    public void setText(final @Nullable String text) {
        field.setValue(text);
    }

    public final void layout(final Layout w) {
        field.layout(w);
        // This step comes after field.layout, so the button takes the next control slot after the
        // field's own controls.
        w.setControl(getButton());
    }

    public final Field getField() {
        return field;
    }

    @NotNull
    public final Button getButton() {
        return item.getButton();
    }
}
