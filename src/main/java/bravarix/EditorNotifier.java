/*
 * Delivers an editor's change notification to each EditorListener in the editor's listeners
 * collection, in the order they were added, passing the editor itself.
 */
package bravarix;

import java.util.Iterator;

/**
 * A class implementing the actual firing of the editor notification.
 */
class EditorNotifier extends ChangeNotifier {

    final Editor editor;

    EditorNotifier(final Editor editor) {
        this.editor = editor;
    }

    @Override
    protected void onChanged() {
        // The collection stays null until the editor's first addListener call, so no listeners
        // means nothing to do.
        if (editor.listeners == null) {
            return;
        }
        for (final Iterator i = editor.listeners.iterator(); i.hasNext();) {
            final EditorListener listener = (EditorListener)i.next();
            listener.editorChanged(editor);
        }
    }
}
