package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A listener that listens to editor's notifications.
 */
public interface EditorListener {

    /**
     * Invoked whenever this listener's editor has changed.
     *
     * @param editor The editor which made this call.
     */
    void editorChanged(@NotNull Editor editor);
}
