/*
 * Tests of the window's own jobs: its initial layout, console clear and copy, the 1000-line limit,
 * search, export and the tray. Each test drives buttons or Ctrl shortcuts and awaits the status
 * label, the console or a dialog. Where console content is needed, runServerPrinting swaps in a
 * script that prints lines and exits with code 0.
 */
package ph.teldanix.ui.whatsapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Highlighter;

import org.junit.jupiter.api.Test;

/** The window's own jobs: opening it, the console, search, export and the tray. */
class WindowJobsTest extends LauncherTestSupport {

    @Test
    void windowOpensWithItsParts() throws Exception {
        onEdt(() -> {
            assertEquals("WhatsApp Launcher", window.getTitle());
            // The look and feel is checked by the name it reports.
            assertEquals("FlatLaf Dark", UIManager.getLookAndFeel().getName());
            // Buttons are matched by text prefix, so listing the full texts also checks the
            // shortcut hints in the labels.
            for (String text : new String[] {"Clear", "Copy All", "Search", "Start (Ctrl+S)", "Stop (Ctrl+Q)",
                    "Settings (Ctrl+T)", "Minimize to Tray"}) {
                assertTrue(button(window, text).isShowing(), text);
            }
            assertTrue(button(window, "Start").isEnabled());
            assertFalse(button(window, "Stop").isEnabled());
            assertEquals("Status: Not Running", status.getText());
            return null;
        });
    }

    @Test
    void consoleClearsAndCopiesAll() throws Exception {
        runServerPrinting("echo first; echo second");
        // The system clipboard is read directly to compare it with the console.
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        press("Copy All");
        await(() -> statusText().equals("Console copied to clipboard"));
        // Copy All puts the whole console text, exit line included, on the clipboard.
        assertEquals(consoleText(), clipboard.getData(DataFlavor.stringFlavor));
        assertTrue(consoleText().contains("first\nsecond\n"));
        // The copied status is shown for two seconds, then the running state again.
        await(() -> statusText().equals("Status: Not Running"));

        press("Clear");
        await(() -> consoleText().isEmpty());
        // A known value is placed on the clipboard to show that Copy All on an empty console
        // leaves it unchanged.
        clipboard.setContents(new StringSelection("kept"), null);
        press("Copy All");
        // A fixed pause is used because nothing is expected to change: no copied message and no
        // clipboard write.
        Thread.sleep(300);
        assertEquals("Status: Not Running", statusText());
        assertEquals("kept", clipboard.getData(DataFlavor.stringFlavor));
    }

    @Test
    void consoleKeepsItsLast1000Lines() throws Exception {
        // The script prints 1200 numbered lines, more than the console keeps.
        runServerPrinting("i=1; while [ $i -le 1200 ]; do echo line $i; i=$((i+1)); done");
        // split drops the trailing empty piece, so the length equals the number of lines.
        String[] lines = consoleText().split("\n");
        assertEquals(1000, lines.length);
        assertEquals("Process exited with code: 0", lines[999]);
        // 1200 server lines, then a separator and the exit line: the first kept is line 203.
        assertEquals("line 203", lines[0]);
    }

    @Test
    void searchCountsMatchesCaseInsensitively() throws Exception {
        // The same word is printed in three different cases.
        runServerPrinting("echo Gamma one; echo gamma two; echo GAMMA three");

        press("Search");
        answer("Search", "gamma");
        await(() -> statusText().equals("Found 3 matches for 'gamma'"));
        // Each match gets its own highlight, so the count equals the number of matches.
        assertEquals(3, onEdt(() -> console.getHighlighter().getHighlights().length));

        // Ctrl+F opens the same search dialog as the button.
        shortcut(KeyEvent.VK_F);
        answer("Search", "delta");
        // When nothing matches, a second dialog, also titled Search, reports it, and answering it
        // returns its message.
        assertEquals("No matches found for: delta", answer("Search", null));

        // Where the platform writes a line break as two characters, the highlight still covers the match.
        onEdt(() -> {
            // Only the document property changes; Swing documents still store each line break as a
            // single newline.
            console.getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, "\r\n");
            return null;
        });
        press("Search");
        answer("Search", "three");
        // The highlight is taken once exactly one exists, since the new search's highlights
        // replace the earlier ones.
        Highlighter.Highlight match = await(() -> console.getHighlighter().getHighlights().length == 1
                ? console.getHighlighter().getHighlights()[0] : null);
        // The five characters at the highlight's start must be the word itself.
        assertEquals("three", onEdt(() -> console.getDocument().getText(match.getStartOffset(), 5)));
    }

    @Test
    void exportWritesTheHeaderAndTheConsoleText() throws Exception {
        runServerPrinting("echo exported line");
        // An absolute path is used because the completion message must contain it.
        File file = new File("export-test.txt").getAbsoluteFile();
        // Removing the file first keeps the later content check from passing on an old export.
        Files.deleteIfExists(file.toPath());

        shortcut(KeyEvent.VK_E);
        // approveSelection confirms the chooser as a user would, using the file set just before.
        JFileChooser chooser = all(dialog("Export Console Logs"), JFileChooser.class).get(0);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
        // The completion dialog names the exported file's path.
        assertTrue(answer("Export Complete", null).contains(file.getPath()));

        // The file is closed once the dialog is answered.
        await(() -> Files.readString(file.toPath()).contains("exported line\n"));
        String exported = Files.readString(file.toPath());
        // The header lines start with #, and a blank line separates them from the console text.
        assertTrue(exported.startsWith("# WhatsApp Server Console Logs\n# Exported: "));
        assertTrue(exported.endsWith("\n\n" + consoleText()));
    }

    @Test
    void minimizeToTrayHidesTheWindowAndTheIconRestoresIt() throws Exception {
        // The launcher's icon is found among the tray icons by its tooltip.
        press("Minimize to Tray");
        TrayIcon icon = await(() -> Arrays.stream(SystemTray.getSystemTray().getTrayIcons())
                .filter(i -> "WhatsApp Launcher".equals(i.getToolTip())).findFirst().orElse(null));
        await(() -> !window.isVisible());

        onEdt(() -> {
            // Calling each action listener directly triggers the icon's action without a real
            // click.
            for (ActionListener listener : icon.getActionListeners()) {
                listener.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, null));
            }
            return null;
        });
        await(() -> window.isVisible());
        // Restoring the window removes the icon from the tray.
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
    }
}
