package bravarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An input field with its controls.
 */
public interface Field {
    void setValue(@Nullable String value);

    void layout(@NotNull Layout layout);
}
