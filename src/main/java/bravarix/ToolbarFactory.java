package bravarix;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class ToolbarFactory {

    /**
     * @return A push button that shows the model, also after it changes, and calls its onSelect
     * when pressed.
     */
    @NotNull
    static Button create(final @NotNull ToolbarItemModel model, final @NotNull Composite parent) {
        final Button button = new Button(parent, SWT.PUSH);
        final Runnable show = () -> {
            if (!button.isDisposed()) {
                button.setImage(model.getImage());
                button.setToolTipText(model.getText());
                button.setEnabled(model.isEnabled());
            }
        };
        show.run();
        model.addListener(show);
        button.addListener(SWT.Selection, event -> model.onSelect());
        return button;
    }
}
