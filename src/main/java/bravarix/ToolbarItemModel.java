/*
 * Stores a toolbar button's image, tooltip and enabled flag, and runs every registered listener
 * after each setter so a view such as the one ToolbarFactory builds can redraw. Subclasses supply
 * the press action in onSelect.
 */
package bravarix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * What a toolbar button shows, and what it does when pressed.
 */
public abstract class ToolbarItemModel {

    private final List listeners = new ArrayList();
    private Image image;
    private String text;
    /**
     * A new item starts enabled, while image and tooltip start null.
     */
    private boolean enabled = true;

    protected abstract void onSelect();

    public void setImage(final Image image) {
        this.image = image;
        changed();
    }

    /**
     * @param text The tooltip.
     */
    public void setText(final String text) {
        this.text = text;
        changed();
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        changed();
    }

    Image getImage() {
        return image;
    }

    String getText() {
        return text;
    }

    boolean isEnabled() {
        return enabled;
    }

    void addListener(final Runnable listener) {
        listeners.add(listener);
    }

    /**
     * Notifies even when a setter stores the value already held; listeners run in the order they
     * were added.
     */
    private void changed() {
        for (final Iterator i = listeners.iterator(); i.hasNext();) {
            ((Runnable) i.next()).run();
        }
    }
}
