package bravarix;

import org.eclipse.swt.widgets.Button;
import org.jetbrains.annotations.NotNull;

/**
 * Adapts a check box to its editor's enabled state.
 */
public interface SelectionRule {
    void apply(@NotNull Button button, boolean enabled);
}
