package bravarix;

import java.io.File;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field that uses a text editor.
 */
public final class FileTextField extends FieldBase {

    /** The default factory that creates a text binding for the field's value. */
    private static final ObjectFactory DEFAULT_FACTORY =
        value -> new TextBinding((ValueModel) value, true);

    private final String name;

    /**
     * Creates a new file text field using the default binding factory.
     *
     * @return A {@link FileTextField}.
     */
    public static FileTextField create(final @NotNull String message, final boolean multiLine, final @NotNull String value, final @NotNull ShellContext context, final @NotNull Composite parent) {
        return create(message, multiLine, value, context, DEFAULT_FACTORY, parent);
    }

    /**
     * Creates a new file text field and binds its text using the object created by the specified factory.
     *
     * @param factory A factory creating the inner binding.
     * @return A {@link FileTextField}.
     */
    public static FileTextField create(final @NotNull String message, final boolean multiline, final @NotNull String value, final @NotNull ShellContext context, final @NotNull ObjectFactory factory, final @NotNull Composite parent) {
        // The builder creates the text widget used by the binding below.
        final FieldBuilder fb = FieldBuilder.create(message, parent);
        fb.setWidth(30);

        final Text text = fb.getText();
        TextUtil.configure(text);

        // The value argument becomes this field's name, which open passes to the launcher.
        final FileTextField field = new FileTextField(fb, multiline, value, context, parent);
        // The factory result is cast to TextBinding, so a factory producing any other type fails
        // here with a ClassCastException.
        final TextBinding binding = (TextBinding) factory.createObject(field.getName());
        binding.bind(text);
        return field;
    }

    private FileTextField(final @NotNull Field builder, final boolean multiline, final @NotNull String name, final @NotNull ShellContext context, final @NotNull Composite parent) {
        super(builder, context, multiline, parent);
        this.name = name;
    }

    @Override
    protected void open(final @Nullable File parent, final @NotNull ShellContext context, final @NotNull Options options) {
        // The field's name is always passed, regardless of the text currently entered.
        Launcher.launch(parent, name, context, options);
    }
}
