package ph.teldanix.ui.whatsapp;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the launcher the way its main does, in the tests' working folder under target/, and
 * drives it as a user would: buttons, shortcuts and the dialogs they open.
 */
abstract class LauncherTestSupport {
    /**
     * Resources are copied from here into the working folder; without the property the working
     * folder itself is the source.
     */
    static final Path ROOT = Path.of(System.getProperty("project.root", "."));
    /**
     * Relative, so it resolves against the working folder, where the launcher runs it as
     * ./resources/binary/titansys-whatsapp-win.exe.
     */
    static final Path BINARY = Path.of("resources/binary/titansys-whatsapp-win.exe");

    WhatsApp window;
    JTextPane console;
    JLabel status;

    @BeforeEach
    void openWindow() throws Exception {
        // The shell stub takes the binary's place, so Start launches a script the tests control.
        Files.createDirectories(BINARY.getParent());
        Files.copy(ROOT.resolve("resources/logo.jpg"), Path.of("resources/logo.jpg"),
                StandardCopyOption.REPLACE_EXISTING);
        Files.copy(ROOT.resolve("stubs/whatsapp-server.sh"), BINARY, StandardCopyOption.REPLACE_EXISTING);
        // Deleted so each test starts without the database an earlier test left behind.
        Files.deleteIfExists(Path.of("resources/local.db"));

        // Frame.getFrames also lists frames that earlier tests disposed, so only a frame absent
        // here counts as the new window.
        List<Frame> before = List.of(Frame.getFrames());
        WhatsApp.main(new String[0]);
        window = await(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof WhatsApp && f.isShowing() && !before.contains(f))
                .map(f -> (WhatsApp) f).findFirst().orElse(null));
        // The first text pane in component order is taken as the console.
        console = onEdt(() -> all(window, JTextPane.class).get(0));
        status = onEdt(() -> all(window, JLabel.class).stream()
                .filter(l -> l.getText().startsWith("Status:")).findFirst().orElseThrow());
    }

    @AfterEach
    void closeWindow() throws Exception {
        // Stops a running server first, so no child process outlives the test and skews
        // runningServers in the next one.
        onEdt(() -> {
            AbstractButton stop = button(window, "Stop");
            if (stop.isEnabled()) {
                stop.doClick();
            }
            window.dispose();
            return null;
        });
    }

    /** Polls on the event thread until the value is neither null nor false, for up to ten seconds. */
    static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(probe);
            // A Boolean false counts as not ready, so a probe can also be a plain condition.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        // fail always throws; the return only gives the method its type.
        return fail("timed out waiting on the window");
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        // invokeAndWait throws when called on the event thread, so the call runs directly there.
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // Checked exceptions are caught inside and rethrown on the caller's thread, so they are
        // not wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /**
     * Depth first with the root before its children, so get(0) is the first match in component
     * order.
     */
    static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    /**
     * Prefix match on the first button in component order; throws NoSuchElementException when none
     * matches.
     */
    static AbstractButton button(Component root, String textStart) {
        return all(root, AbstractButton.class).stream()
                .filter(b -> b.getText() != null && b.getText().startsWith(textStart))
                .findFirst().orElseThrow();
    }

    /** Presses a button later on the event thread, as a click that may open a modal dialog. */
    void press(String textStart) {
        // invokeLater, because doClick blocks until a modal dialog it opens is closed and would
        // hang a waiting caller.
        SwingUtilities.invokeLater(() -> button(window, textStart).doClick());
    }

    /** Types Ctrl and the key on the console, through the window's own key bindings. */
    void shortcut(int keyCode) {
        // Sends the press straight through the key bindings, without the system delivering a key
        // event or the window holding focus.
        SwingUtilities.invokeLater(() -> SwingUtilities.processKeyBindings(new KeyEvent(console,
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, keyCode,
                KeyEvent.CHAR_UNDEFINED)));
    }

    static JDialog dialog(String title) throws Exception {
        return await(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                .map(w -> (JDialog) w).findFirst().orElse(null));
    }

    /** Answers the option pane titled so, typing the input first if there is one, and returns its message. */
    static String answer(String title, String input) throws Exception {
        JDialog dialog = dialog(title);
        return onEdt(() -> {
            if (input != null) {
                all(dialog, JTextField.class).get(0).setText(input);
            }
            // Read before OK is clicked, since OK closes the dialog.
            String message = String.valueOf(all(dialog, JOptionPane.class).get(0).getMessage());
            button(dialog, "OK").doClick();
            return message;
        });
    }

    String consoleText() throws Exception {
        return onEdt(() -> console.getText());
    }

    String statusText() throws Exception {
        return onEdt(() -> status.getText());
    }

    /** Opens Settings, sets the fields named by their labels (text, or true/false for a check box) and saves. */
    void saveSettings(Map<String, Object> byLabel) throws Exception {
        press("Settings");
        JDialog dialog = dialog("Settings");
        onEdt(() -> {
            byLabel.forEach((label, value) -> {
                Component field = field(dialog, label);
                // Values must be Boolean for check boxes and String otherwise, or the cast throws.
                if (field instanceof JCheckBox) {
                    ((JCheckBox) field).setSelected((Boolean) value);
                } else {
                    ((JTextField) field).setText((String) value);
                }
            });
            button(dialog, "Save").doClick();
            return null;
        });
        // Waits for the dialog to be disposed, so the next press cannot race a Settings dialog
        // that is still open.
        await(() -> !dialog.isDisplayable());
    }

    /** The field on the same row of the settings grid as its label. */
    static Component field(JDialog dialog, String label) {
        JLabel labelComponent = all(dialog, JLabel.class).stream()
                .filter(l -> label.equals(l.getText())).findFirst().orElseThrow();
        Container grid = labelComponent.getParent();
        // The label's parent must use GridBagLayout; a row with several other components yields
        // the first of them.
        GridBagLayout layout = (GridBagLayout) grid.getLayout();
        int row = layout.getConstraints(labelComponent).gridy;
        return Arrays.stream(grid.getComponents())
                .filter(c -> c != labelComponent && layout.getConstraints(c).gridy == row)
                .findFirst().orElseThrow();
    }

    /** Saves the two settings that Start requires. */
    void saveCredentials() throws Exception {
        saveSettings(Map.of("Purchase Code:", "PC-123", "Secret Key:", "KEY-456"));
    }

    /** Puts a script in the binary's place that prints the lines and exits, and runs it with Start. */
    void runServerPrinting(String script) throws Exception {
        // Writing over the existing file keeps the mode of the copied stub, so it stays runnable.
        Files.writeString(BINARY, "#!/bin/sh\n" + script + "\n");
        saveCredentials();
        press("Start");
        await(() -> consoleText().contains("Process exited with code: 0"));
    }

    /** The launcher's child processes that are still alive. */
    static long runningServers() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive).count();
    }
}
