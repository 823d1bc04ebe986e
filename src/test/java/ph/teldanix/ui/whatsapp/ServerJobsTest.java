/*
 * Tests of starting and stopping the launcher's server through the window. Each test saves
 * credentials through the Settings dialog, presses buttons on the event thread, and then awaits
 * the status label and console text, because the server runs as a child process whose output
 * reaches the console asynchronously. runningServers counts live child processes, so a test can
 * check that Start leaves exactly one and Stop leaves none. Some tests overwrite BINARY with a
 * shell script to control what the server prints and how it exits.
 */
package ph.teldanix.ui.whatsapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Starting and stopping the server, run through the stand-in that the start command puts in place. */
class ServerJobsTest extends LauncherTestSupport {
    /**
     * Each start echoes this prefix before the flags that vary by test, so assertions append only
     * the flags they care about.
     */
    static final String COMMAND = "Command: ./resources/binary/titansys-whatsapp-win.exe --debug=false";

    @Test
    void startRunsTheServerAndShowsItsOutput() throws Exception {
        saveCredentials();
        // press posts the click with invokeLater, so the status must be awaited rather than read
        // at once.
        press("Start");
        await(() -> statusText().equals("Status: Running"));
        await(() -> consoleText().contains("listening on 127.0.0.1:8899\n"));

        String console = consoleText();
        // The echoed command masks both the purchase code and the secret key as ***, so the saved
        // values never appear in the console.
        assertTrue(console.startsWith("Starting WhatsApp server...\n" + COMMAND
                + " --autoread=true --host=127.0.0.1 --port=8899 --pcode=*** --key=***\n"), console);
        assertTrue(console.contains("\nINFO WhatsApp server stand-in starting\n"), console);
        // The server's output must reach the console with no escape characters and no blank lines.
        assertFalse(console.contains("\u001B") || console.contains("\n\n"), console);
        assertEquals(1, runningServers());
    }

    @Test
    void stopEndsTheServer() throws Exception {
        saveCredentials();
        press("Start");
        await(() -> statusText().equals("Status: Running"));

        press("Stop");
        await(() -> consoleText().contains("Server stopped\n"));
        // The process must already be gone by the time "Server stopped" is shown.
        assertEquals(0, runningServers());
        // The ended server's last output and exit must not change the status that Stop set.
        Thread.sleep(500);
        assertEquals("Status: Not Running", statusText());
        // Stop returns the buttons to the idle pair: Start enabled and Stop disabled.
        assertTrue(onEdt(() -> button(window, "Start").isEnabled() && !button(window, "Stop").isEnabled()));

        // Start pressed while Stop waits for a server that has closed its output and exits 3 on
        // SIGTERM: the ended server's exit must not take over the new server's window.
        Files.writeString(BINARY, "#!/bin/sh\ntrap 'sleep 1; exit 3' TERM\necho ready\nexec >/dev/null\n"
                + "while :; do sleep 1 & wait $!; done\n");
        // The script prints "ready" once and closes its output. On TERM it sleeps a second before
        // exiting with 3, so the first server is still alive when Start is pressed again.
        press("Start");
        await(() -> statusText().equals("Status: Running"));
        // Stop and Start are posted back to back, so the second Start runs while the first
        // server's exit is still pending.
        press("Stop");
        press("Start");
        // Splitting with limit -1 yields three pieces only after "ready" has appeared twice, once
        // from each server.
        await(() -> consoleText().split("\nready\n", -1).length == 3);
        // The pause lets a late exit from the first server reach the window before the state is
        // checked.
        Thread.sleep(500);
        assertEquals("Status: Running", statusText());
        // No exit line means the first server's exit code 3 was never written into the new
        // session.
        assertFalse(consoleText().contains("Process exited"), consoleText());
        assertTrue(onEdt(() -> button(window, "Stop").isEnabled()));
        // Only the second server stays alive.
        assertEquals(1, runningServers());
    }

    @Test
    void emptyPurchaseCodeOrSecretKeyStartsNothing() throws Exception {
        // A purchase code of a single space counts as missing, just as the empty secret key does
        // below.
        saveSettings(Map.of("Purchase Code:", " ", "Secret Key:", "KEY-456"));
        press("Start");
        // answer clicks OK on the modal dialog, which frees the event thread for the next press,
        // and returns the dialog's message.
        assertEquals("Purchase Code is required. Please configure it in Settings.",
                answer("Configuration Required", null));

        saveSettings(Map.of("Purchase Code:", "PC-123", "Secret Key:", ""));
        press("Start");
        assertEquals("Secret Key is required. Please configure it in Settings.",
                answer("Configuration Required", null));

        // Neither refused start changes the status, writes to the console or spawns a process.
        assertEquals("Status: Not Running", statusText());
        assertEquals("", consoleText());
        assertEquals(0, runningServers());
    }

    @Test
    void commandCarriesAutoreadTheNgrokPairAndTheProxyFlags() throws Exception {
        // A token without a server and a proxy host without a port send no tunnel or proxy flag.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("Purchase Code:", "PC-123");
        fields.put("Secret Key:", "KEY-456");
        fields.put("Host (Optional):", "0.0.0.0");
        fields.put("Port (Optional):", "9000");
        // Unchecking Auto Read yields --autoread=false.
        fields.put("Auto Read:", false);
        fields.put("Ngrok Token (Optional):", "tok");
        fields.put("Proxy Host (Optional):", "proxy.local");
        saveSettings(fields);
        press("Start");
        await(() -> consoleText().contains("listening on 0.0.0.0:9000\n"));
        // The command ends right after --key, because neither a lone token nor a lone proxy host
        // adds a flag.
        assertTrue(consoleText().contains(COMMAND + " --autoread=false --host=0.0.0.0 --port=9000"
                + " --pcode=*** --key=***\n"), consoleText());
        press("Stop");
        await(() -> consoleText().contains("Server stopped\n"));

        // Clearing the console lets the second run's checks see only that run's output.
        press("Clear");
        // The map is reused, so this save resubmits the first round's values with the tunnel
        // server and the rest of the proxy fields added.
        fields.put("Ngrok Server (Optional):", "srv");
        fields.put("Proxy Port (Optional):", "1080");
        fields.put("Proxy Protocol (Optional):", "http");
        fields.put("Proxy Username (Optional):", "user");
        fields.put("Proxy Password (Optional):", "secret-pass");
        saveSettings(fields);
        press("Start");
        await(() -> consoleText().contains("listening on 0.0.0.0:9000\n"));
        String console = consoleText();
        // Once each pair is complete, the flags follow --key in this order, and the proxy password
        // is masked like the key.
        assertTrue(console.contains(" --key=*** --ngroktoken=tok --ngrokserver=srv --proxy-host=proxy.local"
                + " --proxy-port=1080 --proxy-protocol=http --proxy-username=user --proxy-password=***\n"), console);
        // The server's own log lines repeat the tunnel server and the proxy username, which shows
        // the values reached the process.
        assertTrue(console.contains("\nINFO ngrok server: srv\n") && console.contains("\nINFO proxy username: user\n"),
                console);
        // The password appears neither in the echoed command nor in the server's output.
        assertFalse(console.contains("secret-pass"), console);
    }

    @Test
    void nonZeroExitIsShownAsAnErrorWithItsCode() throws Exception {
        // A non-numeric port makes the server exit with code 1, and the status label carries that
        // code.
        saveSettings(Map.of("Purchase Code:", "PC-123", "Secret Key:", "KEY-456", "Port (Optional):", "http"));
        press("Start");
        await(() -> statusText().equals("Status: Error (Exit Code: 1)"));
        // A dashed separator comes between the server's last line and the exit line.
        assertTrue(consoleText().endsWith("ERROR invalid port: http\n----------------------------------------\n"
                + "Process exited with code: 1\n"), consoleText());
        assertTrue(onEdt(() -> button(window, "Start").isEnabled() && !button(window, "Stop").isEnabled()));
    }

    @Test
    void binaryThatCannotBeStartedGivesTheErrorDialog() throws Exception {
        // With the binary deleted, the process cannot be launched at all.
        Files.delete(BINARY);
        saveCredentials();
        press("Start");
        // The dialog's message opens with a fixed line, followed by the cause.
        assertTrue(answer("Error", null).startsWith("Failed to start server process\n"));
        await(() -> statusText().equals("Status: Error"));
        // The console shows the launch exception's message, prefixed with "ERROR: ".
        assertTrue(consoleText().startsWith("ERROR: Cannot run program \"./resources/binary/titansys-whatsapp-win.exe\""),
                consoleText());
    }
}
