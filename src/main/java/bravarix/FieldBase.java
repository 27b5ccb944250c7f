package bravarix;

import java.io.File;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field whose value is held by a ValueModel and that can open what its value names.
 */
public abstract class FieldBase implements Field {

    private final Field field;
    private final ShellContext context;
    private final ValueModel model = new ValueModel();

    protected FieldBase(final @NotNull Field field, final @NotNull ShellContext context, final boolean multiline, final @NotNull Composite parent) {
        this.field = field;
        this.context = context;
    }

    /**
     * @return The model holding the entered value.
     */
    @NotNull
    public ValueModel getName() {
        return model;
    }

    @Override
    public void setValue(final @Nullable String value) {
        model.setValue(value);
    }

    @Override
    public void layout(final @NotNull Layout layout) {
        field.layout(layout);
    }

    /**
     * Opens with the folder of the entered path, or null when no path or a bare name is entered.
     */
    public void open() {
        final String path = model.getValue();
        open(path.isEmpty() ? null : new File(path).getParentFile(), context, new Options());
    }

    protected abstract void open(@Nullable File parent, @NotNull ShellContext context, @NotNull Options options);
}
