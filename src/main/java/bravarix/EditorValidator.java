package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A validator for editors.
 */
public interface EditorValidator {
    /**
     * Throws AbortException when the editor's current state is rejected.
     */
    void check(@NotNull Editor edit) throws AbortException;
}
