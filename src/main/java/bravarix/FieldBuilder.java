/*
 * Builds a labelled single-line entry. create makes a Label and a bordered Text in the same
 * parent. setValue fills the text, and layout hands both controls to a Layout so the label sits
 * directly before the text among the parent's children.
 */
package bravarix;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A label and a single-line text.
 */
public final class FieldBuilder implements Field {

    private final Label label;
    private final Text text;

    private FieldBuilder(final @NotNull Label label, final @NotNull Text text) {
        this.label = label;
        this.text = text;
    }

    @NotNull
    public static FieldBuilder create(final @NotNull String label, final @NotNull Composite parent) {
        final Label labelControl = new Label(parent, SWT.NONE);
        labelControl.setText(label);
        return new FieldBuilder(labelControl, new Text(parent, SWT.SINGLE | SWT.BORDER));
    }

    /**
     * Sizes the text for the given number of average characters, through GridData, so the parent
     * must use a GridLayout.
     */
    public void setWidth(final int columns) {
        final GC gc = new GC(text);
        try {
            // The width is the average character width times the column count, rounded up. For
            // example, 7.5 pixels times 11 columns is 82.5, which gives 83.
            final int width = (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth() * columns);
            text.setLayoutData(new GridData(width, SWT.DEFAULT));
        } finally {
            // The GC holds a native resource, so it is disposed even when measuring throws.
            gc.dispose();
        }
    }

    @NotNull
    public Text getText() {
        return text;
    }

    @Override
    public void setValue(final @Nullable String value) {
        // A null value clears the text, since SWT's Text.setText rejects null.
        text.setText(value != null ? value : "");
    }

    @Override
    public void layout(final @NotNull Layout layout) {
        // The label goes first, so it lands just before the text in the parent's order.
        layout.setControl(label);
        layout.setControl(text);
    }
}
