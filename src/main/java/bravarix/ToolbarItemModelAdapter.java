/*
 * Model whose selection callback is handed to the owning ToolbarItem's onSelect.
 */
package bravarix;

class ToolbarItemModelAdapter extends ToolbarItemModel {

    final ToolbarItem item;

    ToolbarItemModelAdapter(final ToolbarItem item) {
        this.item = item;
    }

    @Override
    protected void onSelect() {
        item.onSelect();
    }
}
