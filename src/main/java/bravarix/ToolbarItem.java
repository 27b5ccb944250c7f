/*
 * Base for button-like items. The constructor builds a model adapter filled with the image and
 * tooltip, createButton turns that model into an SWT button, and the adapter routes selection back
 * to the subclass's onSelect.
 */
package bravarix;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * An item that is displayed as a button.
 */
public abstract class ToolbarItem {

    /**
     * The shared model holding all information for display.
     */
    private final ToolbarItemModel model;

    private Button button;

    // Operations

    protected abstract void onSelect();

    public ToolbarItem(final @NotNull Image image, final @NotNull String tooltip) {
        // The adapter receives this before subclass fields are initialized, so onSelect must not
        // be triggered during construction.
        model = new ToolbarItemModelAdapter(this);
        model.setImage(image);
        model.setText(tooltip);
    }

    // Properties

    public final void setEnabled(final boolean enabled) {
        model.setEnabled(enabled);
    }

    @NotNull
    public final Button getButton() {
        // This is null until createButton has run.
        return button;
    }

    @NotNull
    public Button createButton(final @NotNull Composite parent) {
        // Each call replaces the stored button.
        button = ToolbarFactory.create(model, parent);
        return button;
    }
}
