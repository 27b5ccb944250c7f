package bravarix;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps a text and a ValueModel equal.
 */
public final class TextBinding {

    private final ValueModel model;

    /**
     * If true, the model follows every edit; else it follows when the text loses the focus.
     */
    private final boolean immediate;

    public TextBinding(final @NotNull ValueModel model, final boolean immediate) {
        this.model = model;
        this.immediate = immediate;
    }

    public void bind(final @NotNull Text text) {
        text.setText(model.getValue());
        text.addListener(immediate ? SWT.Modify : SWT.FocusOut, event -> model.setValue(text.getText()));
        model.addListener(() -> {
            if (!text.isDisposed() && !text.getText().equals(model.getValue())) {
                text.setText(model.getValue());
            }
        });
    }
}
