/*
 * Drives real SWT widgets on a fresh Shell in each test. It covers a CheckBoxEditor's change
 * events, tri-state cycle, focus and enabling rule, and an ActionButton placed beside a
 * FieldBuilder field. It also covers a FileTextField's two-way binding and its launcher script,
 * and ShellManager's choice of dialog parent, reactivation and task queue. Events are sent with
 * notifyListeners or pumped with readAndDispatch.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControlsTest {

    @TempDir
    File tmp;

    private Display display;
    private Shell shell;

    @BeforeEach
    void open() {
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setLayout(new GridLayout(3, false));
    }

    @AfterEach
    void close() {
        // Disposes the test shell and every dialog or extra shell a test opened, so none leak into
        // the next test.
        for (Shell each : display.getShells()) {
            each.dispose();
        }
    }

    private void dispatch() {
        // Returns once no event is pending, without blocking.
        while (display.readAndDispatch()) {
            // handle pending events
        }
    }

    /** Toggles the box as a click does, then sends the Selection event. */
    private static void click(Button box) {
        box.setSelection(!box.getSelection());
        box.notifyListeners(SWT.Selection, new Event());
    }

    private static String state(Button box) {
        // Grayed is checked first, so a grayed box reads as grayed whatever its selection.
        return box.getGrayed() ? "grayed" : box.getSelection() ? "checked" : "unchecked";
    }

    @Test
    void checkBoxEditor() {
        final CheckBoxEditor editor = new CheckBoxEditor("Enabled", shell);
        final Button box = (Button) editor.getControl();
        assertEquals("Enabled", box.getText());
        final List<Editor> changes = new ArrayList<>();
        final EditorListener listener = changes::add;
        editor.addListener(listener);
        // Registering the same listener twice is an error rather than a silent duplicate.
        assertThrows(IllegalStateException.class, () -> editor.addListener(listener));

        editor.setSelected(true);
        editor.setSelected(true);
        assertTrue(editor.isSelected());
        // Setting the value already held fires no second change, so two calls give one event.
        assertEquals(1, changes.size());
        click(box);
        // Clicking the checked box unchecks it and fires the second change.
        assertEquals("unchecked", state(box));
        assertEquals(2, changes.size());

        editor.setGrayed();
        assertEquals("grayed", state(box));
        final List<String> cycle = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            click(box);
            cycle.add(state(box));
        }
        assertEquals(List.of("unchecked", "checked", "grayed"), cycle);
        // Six in total means setGrayed and the three clicks added four changes between them.
        assertEquals(6, changes.size());

        shell.open();
        editor.focus();
        dispatch();
        // Focus moves only once the shell is open and pending events have been dispatched.
        assertTrue(box.isFocusControl());

        // This rule keeps the check only while the box is enabled, so disabling the editor must
        // also uncheck it.
        editor.add((button, enabled) -> button.setSelection(enabled && button.getSelection()));
        editor.setEnabled(false);
        assertFalse(box.getEnabled());
        assertFalse(box.getSelection());
        editor.setVisible(false);
        assertFalse(box.getVisible());
    }

    @Test
    void actionButton() {
        final FieldBuilder builder = FieldBuilder.create("Name", shell);
        // FieldBuilder.create has already added the shell's first child.
        final Control label = shell.getChildren()[0];
        final List<String> runs = new ArrayList<>();
        final Image image = new Image(display, 16, 16);
        // The subclass records the field's text at each run, showing which text a press sees.
        final ActionButton action = new ActionButton(builder, image, "Run it", shell) {
            @Override
            protected void run() {
                runs.add(builder.getText().getText());
            }
        };
        final Button button = action.getButton();
        assertEquals("Run it", button.getToolTipText());

        action.setText("hello");
        // Sending Selection triggers run, which sees the text set through setText.
        button.notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of("hello"), runs);

        // Moving the button to the front first shows that layout, not creation order, puts it
        // after the text field.
        button.moveAbove(null);
        action.layout(new Layout());
        assertEquals(Arrays.asList(label, builder.getText(), button), Arrays.asList(shell.getChildren()));
        // The test made this image, so the test disposes it.
        image.dispose();
    }

    @Test
    void fileTextField() throws Exception {
        final File script = new File(tmp, "where.sh");
        // A launcher script that writes its working directory into where.txt, showing which folder
        // open starts it in.
        Files.writeString(script.toPath(), "#!/bin/sh\npwd > where.txt\n");
        assertTrue(script.setExecutable(true));
        final File folder = new File(tmp, "folder");
        assertTrue(folder.mkdir());

        final FileTextField field = FileTextField.create("File", false, script.getPath(), new ShellManager().getDefaultContext(), shell);
        // The field's Text is the shell's second child, and the test edits it directly.
        final Text text = (Text) shell.getChildren()[1];
        text.setText(new File(folder, "entered.txt").getPath());
        // Editing the text updates the name model, and setting the model updates the text, so the
        // binding runs both ways.
        assertEquals(text.getText(), field.getName().getValue());
        field.getName().setValue("other");
        assertEquals("other", text.getText());

        field.setValue(new File(folder, "entered.txt").getPath());
        field.open();
        final File out = new File(folder, "where.txt");
        // The script runs in its own process, so the test polls up to 100 times, 50 ms apart
        // (about five seconds), until where.txt has content.
        for (int i = 0; i < 100 && out.length() == 0; i++) {
            Thread.sleep(50);
        }
        // Compared with the canonical path, so links in the temporary folder's path do not break
        // the match.
        assertEquals(folder.getCanonicalPath(), Files.readString(out.toPath()).trim());
    }

    @Test
    void shellManager() {
        final ShellManager manager = new ShellManager();
        shell.open();
        final ShellContext context = manager.track(shell);
        assertSame(shell, context.getShell());
        // A tracked context is bound to its shell, while the default context is global.
        assertFalse(context.isGlobal());
        assertTrue(manager.getDefaultContext().isGlobal());
        // A shell can be tracked only once.
        assertThrows(IllegalStateException.class, () -> manager.track(shell));

        final Shell child = new Shell(shell, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        child.open();
        // While a modal child is open, the context offers that child as the dialog parent instead
        // of the tracked shell.
        assertSame(child, context.getShell());
        final Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        dialog.open();
        assertSame(dialog, context.getShell());
        // An application-modal dialog becomes the parent for both the tracked and the global
        // context.
        assertSame(dialog, manager.getDefaultContext().getShell());

        dialog.dispose();
        child.dispose();
        final Shell other = new Shell(display);
        other.open();
        dispatch();
        // After another shell has taken the focus, activate brings the context's shell back to the
        // front.
        ShellManager.activate(context);
        dispatch();
        assertSame(shell, display.getActiveShell());

        final List<String> ran = new ArrayList<>();
        manager.addTask(() -> ran.add("task"));
        manager.runTasks();
        // runTasks ran the one queued task exactly once.
        assertEquals(List.of("task"), ran);
    }
}
