package bravarix;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An editor that shows a check box. Selection rules may be added to it.
 */
@SuppressWarnings("UnusedDeclaration")
public class CheckBoxEditor extends Editor {

    /**
     * Holds the added selection rules.
     */
    private final SelectionHelper helper = new SelectionHelper();

    /**
     * The internal check box.
     */
    private final Button checkBox;

    /**
     * The check box possibly wrapped by some parent component.
     */
    private final Control control;

    private final String name;

    /**
     * If true, then clicking the check box also cycles through the grayed state.
     */
    private boolean tristate;

    public CheckBoxEditor(final @NotNull String name, final @NotNull Composite parent) {
        this(name, ControlStyles.DEFAULT, parent);
    }

    public CheckBoxEditor(final @NotNull String name, final @NotNull ControlStyle style, final @NotNull Composite parent) {
        this.name = name;

        // The editor is registered on the inner check box, not on the possibly wrapped control.
        checkBox = WidgetFactory.create(LabelFactory.label(name), style.createLayout(parent));
        register(this, checkBox);

        control = style.wrap(checkBox);

        // The Selection event arrives after the widget has already toggled its checked state.
        checkBox.addListener(SWT.Selection, new Listener() {
            public void handleEvent(final Event event) {
                onSelected();
            }
        });
    }

    @Nullable
    @Override
    public Control getLabelControl() {
        return null;
    }

    @Override
    @NotNull
    public Control getControl() {
        return control;
    }

    @Override
    protected void refresh() {
        helper.update(checkBox, isEnabled());
    }

    @Override
    public void layout(final @NotNull Layout w) {
        w.setControl(checkBox);
    }

    void add(final @NotNull SelectionRule rule) {
        helper.add(rule);
    }

    public boolean isSelected() {
        return checkBox.getSelection();
    }

    public void setSelected(final boolean value) {
        // Setting a value programmatically leaves tristate mode. Listeners are notified only when
        // the checked state actually changes.
        tristate = false;
        if (checkBox.getSelection() == value) {
            return;
        }
        checkBox.setSelection(value);
        fireChanged();
    }


    /**
     * Shows the grayed state and enters tristate mode, in which clicks cycle unchecked, checked and
     * grayed. Listeners are told when the state changes.
     */
    public void setGrayed() {
        tristate = true;
        if (checkBox.getGrayed() && checkBox.getSelection()) {
            return;
        }
        checkBox.setGrayed(true);
        checkBox.setSelection(true);
        fireChanged();
    }

    private void onSelected() {
        // SWT has already toggled the selection when this runs, so the cycle is unchecked, then
        // checked, then grayed, then unchecked. Clicking a checked box gives unselected, which is
        // turned into grayed and selected. Clicking a grayed box gives unselected, which only
        // loses the gray.
        if (tristate) {
            final boolean grayed = checkBox.getGrayed();
            final boolean selection = checkBox.getSelection();
            if (grayed) {
                Check.assertTrue(!selection);
                checkBox.setGrayed(false);
            }
            else if (!selection) {
                checkBox.setGrayed(true);
                checkBox.setSelection(true);
            }
        }
        fireChanged();
    }
}
