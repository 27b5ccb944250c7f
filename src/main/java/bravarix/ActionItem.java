/*
 * Toolbar item whose selection callback runs its owning ActionButton's action.
 */
package bravarix;

import org.eclipse.swt.graphics.Image;

class ActionItem extends ToolbarItem {

    final ActionButton owner;

    ActionItem(final ActionButton owner, final Image image, final String tooltip) {
        super(image, tooltip);
        this.owner = owner;
    }

    @Override
    protected void onSelect() {
        // The owner is fixed at construction.
        owner.run();
    }
}
