/*
 * Tests that the Settings dialog stores every field through SettingsManager and loads them back
 * into the form, and that a database that cannot be opened leaves the form empty. Each test starts
 * with the database file removed by the shared setup.
 */
package ph.teldanix.ui.whatsapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Editing the settings: the dialog saves all twelve that SettingsManager reads and shows them again. */
class SettingsDialogTest extends LauncherTestSupport {

    @Test
    void savesAllTwelveSettingsAndShowsThemAgain() throws Exception {
        // The same map later decides which fields are read back, and it is compared with what the
        // dialog shows.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("Purchase Code:", "PC-123");
        fields.put("Secret Key:", "KEY-456");
        fields.put("Host (Optional):", "0.0.0.0");
        fields.put("Port (Optional):", "9000");
        fields.put("Ngrok Token (Optional):", "tok");
        fields.put("Ngrok Server (Optional):", "srv");
        fields.put("Auto Read:", false);
        fields.put("Proxy Host (Optional):", "proxy.local");
        fields.put("Proxy Port (Optional):", "1080");
        fields.put("Proxy Protocol (Optional):", "http");
        fields.put("Proxy Username (Optional):", "user");
        fields.put("Proxy Password (Optional):", "pass");
        saveSettings(fields);

        // A fresh SettingsManager reads the stored values without going through the window, keyed
        // by their stored names rather than by the labels.
        HashMap<String, String> saved = new SettingsManager().loadSettings();
        // The unchecked Auto Read box is stored as "0".
        assertEquals(Map.ofEntries(Map.entry("purchase_code", "PC-123"), Map.entry("secret", "KEY-456"),
                Map.entry("host", "0.0.0.0"), Map.entry("port", "9000"), Map.entry("ngrok_token", "tok"),
                Map.entry("ngrok_server", "srv"), Map.entry("autoread", "0"),
                Map.entry("proxy_host", "proxy.local"), Map.entry("proxy_port", "1080"),
                Map.entry("proxy_protocol", "http"), Map.entry("proxy_username", "user"),
                Map.entry("proxy_password", "pass")), saved);

        // Ctrl+T opens the dialog a second time, and the new fields must be filled from the saved
        // values.
        shortcut(KeyEvent.VK_T);
        JDialog dialog = dialog("Settings");
        Map<String, Object> shown = onEdt(() -> {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String label : fields.keySet()) {
                Component field = field(dialog, label);
                // Check boxes are read as Boolean and text fields as String, matching the types
                // put into fields, so the two maps can compare equal.
                values.put(label, field instanceof JCheckBox ? ((JCheckBox) field).isSelected()
                        : ((JTextField) field).getText());
            }
            // The dialog is disposed in the same event-thread call, so it is closed before the
            // test ends.
            dialog.dispose();
            return values;
        });
        assertEquals(fields, shown);
    }

    @Test
    void databaseThatCannotBeOpenedLeavesTheSettingsEmpty() throws Exception {
        // A folder where the database file should be cannot be opened as one.
        Files.createDirectory(Path.of("resources/local.db"));
        // Opening Settings still works, with empty fields instead of an error.
        press("Settings");
        JDialog dialog = dialog("Settings");
        assertEquals("", onEdt(() -> ((JTextField) field(dialog, "Purchase Code:")).getText()));
        onEdt(() -> {
            dialog.dispose();
            return null;
        });

        // With nothing loaded, Start finds no purchase code and shows the configuration dialog.
        press("Start");
        assertEquals("Purchase Code is required. Please configure it in Settings.",
                answer("Configuration Required", null));
    }
}
