package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * An interface providing a method for registering validation rules for editors.
 */
public interface CheckRegistry {
    /**
     * Associates the validator with the editor for later checking.
     */
    void registerCheckingEditor(@NotNull Editor editor, @NotNull EditorValidator validator);
}
