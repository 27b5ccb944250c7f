/*
 * Makes an SWT check-box Button inside the parent with the given label, and returns it for the
 * caller to lay out and listen to.
 */
package bravarix;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class WidgetFactory {

    /**
     * @return A check box with the text.
     */
    @NotNull
    static Button create(final @NotNull String text, final @NotNull Composite parent) {
        final Button button = new Button(parent, SWT.CHECK);
        button.setText(text);
        return button;
    }
}
