package bravarix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.jetbrains.annotations.NotNull;

/**
 * Holds selection rules and applies them, in the order added.
 */
final class SelectionHelper {

    private final List rules = new ArrayList();

    void add(final @NotNull SelectionRule rule) {
        rules.add(rule);
    }

    /**
     * Enables or disables the button, then lets each rule adapt it.
     */
    void update(final @NotNull Button button, final boolean enabled) {
        button.setEnabled(enabled);
        for (final Iterator i = rules.iterator(); i.hasNext();) {
            ((SelectionRule) i.next()).apply(button, enabled);
        }
    }
}
