/*
 * Stores one string and runs its listeners only when that string actually changes. This is what
 * lets two-way bindings such as TextBinding write a value back without looping.
 */
package bravarix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a text value and tells its listeners when it changes. Null is held as "".
 */
public final class ValueModel {

    private final List listeners = new ArrayList();
    private String value = "";

    @NotNull
    public String getValue() {
        return value;
    }

    public void setValue(final @Nullable String value) {
        final String newValue = value != null ? value : "";
        // For example, with value "a", setValue("a") returns here with no listener run; so does
        // setValue(null) while the value is "".
        if (newValue.equals(this.value)) {
            return;
        }
        this.value = newValue;
        for (final Iterator i = listeners.iterator(); i.hasNext();) {
            ((Runnable) i.next()).run();
        }
    }

    public void addListener(final @NotNull Runnable listener) {
        listeners.add(listener);
    }
}
