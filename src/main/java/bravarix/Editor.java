package bravarix;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for editors, which can be enabled or disabled and notify
 * their listeners about changes.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class Editor {

    public static void register(final @NotNull Editor editor, final @NotNull Control c) {
        // Lets code that has only the control find its editor under this key.
        c.setData("syntevo.editor", editor);
    }

    private final ChangeNotifier notifier;
    private boolean enabled;

    Collection listeners;

    // Operations

    @Nullable
    public abstract Control getLabelControl();
    @NotNull
    public abstract Control getControl();
    public abstract void layout(@NotNull Layout w);

    /**
     * This method implementation should be adapted to the respective visual state
     * of the editor.
     */
    protected abstract void refresh();

    protected Editor() {
        //  by default, the editor is enabled
        enabled = true;
        notifier = new EditorNotifier(this);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * @return A notifier to be used for notifying changes of the editor.
     */
    public ChangeNotifier getNotifier() {
        return notifier;
    }

    /**
     * Called by {@link #focus()} before the control gets the focus.
     *
     * @return Whether the focus has been handled already, so the control does not get it.
     */
    protected boolean prepare() {
        // By default the focus is never handled here, so focus always moves to the control.
        getControl();
        return false;
    }

    /**
     * Null listeners are ignored, and adding the same listener twice fails the assertion.
     */
    public final void addListener(final EditorListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new ArrayList();
        }
        else {
            Check.assertTrue(!listeners.contains(listener));
        }
        listeners.add(listener);
    }

    public boolean isModified() {
        return false;
    }

    // Properties

    public void setVisible(final boolean visible) {
        // Editors without a label return null here, so only the control is changed.
        final Control l = getLabelControl();
        if (l != null) {
            l.setVisible(visible);
        }
        getControl().setVisible(visible);
    }

    /**
     * Determines whether this editor is enabled and can be edited by the user.
     *
     * @param enabled Whether this editor can receive user modifications.
     */
    public void setEnabled(final boolean enabled) {
        // refresh runs only on an actual change of the enabled state.
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        refresh();
    }

    public void focus() {
        // Subclasses return true from prepare when they have already moved the focus themselves.
        if (prepare()) {
            return;
        }

        FocusUtil.setFocus(getControl());
    }

    protected void fireChanged() {
        notifier.fire();
    }
}
