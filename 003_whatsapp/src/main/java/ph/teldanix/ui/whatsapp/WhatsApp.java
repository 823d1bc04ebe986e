package ph.teldanix.ui.whatsapp;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;

public class WhatsApp extends JFrame {
    private JTextPane outputPane;
    private JButton startButton;
    private JButton stopButton;
    private JButton settingsButton;
    private JButton minimizeToTrayButton;
    private JLabel statusLabel;

    private SettingsManager settingsManager;
    /**
     * restoreFromSystemTray finds the tray icon by matching this tooltip, so changing it also
     * changes which icon is removed.
     */
    private final String appTitle = "Titan Systems WhatsApp";  // Also used as the tray icon tooltip

    private volatile Process process;

    public WhatsApp() {
        settingsManager = new SettingsManager();
        initComponents();
    }

    private void initComponents() {
        setTitle(appTitle);  // Set the window title
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(800, 600);

        setLayout(new BorderLayout());

        // Set the window icon
        ImageIcon icon = new ImageIcon(new File("resources/logo.jpg").getAbsolutePath());
        setIconImage(icon.getImage());

        // Create and configure the JTextPane (console-like area)
        outputPane = new JTextPane();
        outputPane.setBackground(Color.BLACK);
        outputPane.setForeground(Color.WHITE);
        outputPane.setEditable(false);

        // Create a scrollable view of the JTextPane
        JScrollPane scrollPane = new JScrollPane(outputPane);
        add(scrollPane, BorderLayout.CENTER);

        // Create and configure the status label and buttons panel
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout());

        // Create the buttons and the status label
        startButton = new JButton("Start");
        stopButton = new JButton("Stop");
        minimizeToTrayButton = new JButton("Minimize to Tray");
        settingsButton = new JButton("Settings");
        statusLabel = new JLabel("Status: Not Running");
        statusLabel.setBorder(new EmptyBorder(0, 7, 0, 0)); // Add padding
        buttonsPanel.add(statusLabel, BorderLayout.WEST);

        JPanel buttonsGroup = new JPanel();
        buttonsGroup.add(startButton);
        buttonsGroup.add(stopButton);
        buttonsGroup.add(minimizeToTrayButton);
        buttonsGroup.add(settingsButton);

        buttonsPanel.add(buttonsGroup, BorderLayout.EAST);

        // Add the buttons panel to the south of the frame
        add(buttonsPanel, BorderLayout.SOUTH);

        // Button click event listeners
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                startTerminalApp();
            }
        });

        stopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopTerminalApp();
            }
        });

        minimizeToTrayButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                minimizeToSystemTray();
            }
        });

        settingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSettingsDialog();
            }
        });

        // Minimizing the window sends it to the system tray
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent e) {
                minimizeToSystemTray();
            }
        });

        // Add a shutdown hook to destroy the process if the application is closed
        addShutdownHook();

        // Set the initial state of the buttons
        startButton.setEnabled(true);
        stopButton.setEnabled(false);  // Disable the "Stop" button initially
    }

    private void startTerminalApp() {
        if (process == null || !process.isAlive()) {  // Check if the process is not running
            HashMap<String, String> settings = settingsManager.loadSettings();
            String purchaseCode = settings.get("purchase_code");
            String secretKey = settings.get("secret");
            String host = settings.get("host") == null || settings.get("host").isEmpty() ? "127.0.0.1" : settings.get("host");
            String port = settings.get("port") == null || settings.get("port").isEmpty() ? "8899" : settings.get("port");
            String ngrokToken = settings.get("ngrok_token");
            String ngrokServer = settings.get("ngrok_server");

            // Build the command to start the external terminal application
            StringBuilder commandBuilder = new StringBuilder(
                    "./resources/binary/titansys-whatsapp-win.exe --debug=\"yes\" " +
                            "--host=\"" + host + "\" --port=\"" + port + "\" " +
                            "--pcode=\"" + purchaseCode + "\" --key=\"" + secretKey +
                            "\""
            );

            // Add optional parameters if they are not empty
            if (ngrokToken != null && ngrokServer != null && !ngrokToken.isEmpty() && !ngrokServer.isEmpty()) {
                commandBuilder.append(" --ngroktoken=\"").append(ngrokToken).append("\"");
                commandBuilder.append(" --ngrokserver=\"").append(ngrokServer).append("\"");
            }

            String command = commandBuilder.toString();

            // Create a separate thread to capture terminal output
            Thread terminalThread = new Thread(() -> {
                // Set once the binary runs, so a failure to start it is told from a stream that
                // Stop closed.
                boolean launched = false;
                try {
                    // Execute the external terminal command
                    ProcessBuilder processBuilder = new ProcessBuilder(command.split(" "));
                    // stderr is merged into stdout, so the one reader below drains both.
                    processBuilder.redirectErrorStream(true);
                    // Assigned on the worker thread, so process may still be null for a short time
                    // after Start is pressed; Stop is enabled only once it is set.
                    process = processBuilder.start();
                    launched = true;
                    SwingUtilities.invokeLater(() -> stopButton.setEnabled(true));

                    // Capture and display the output in real-time
                    InputStream inputStream = process.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Update the JTextPane with each line of output
                        String finalLine = line;
                        SwingUtilities.invokeLater(() -> {
                            // Remove ANSI escape codes before appending to the JTextPane
                            String cleanLine = removeAnsiCodes(finalLine).trim();
                            // Replaces the whole text on each line, so the work grows with the
                            // total output and the text is never trimmed.
                            outputPane.setText(outputPane.getText() + cleanLine + "\n");
                            outputPane.setCaretPosition(outputPane.getDocument().getLength());
                        });
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!launched) {
                        // The binary could not be started: the window says so and offers Start again.
                        SwingUtilities.invokeLater(() -> {
                            outputPane.setText(outputPane.getText() + "ERROR: " + e.getMessage() + "\n");
                            statusLabel.setText("Status: Error");
                            startButton.setEnabled(true);
                        });
                    }
                }
            });

            // Start the terminal thread
            terminalThread.start();

            // Update the status label to indicate that the application is running
            statusLabel.setText("Status: Running");

            // Disable the "Start" button; the worker enables "Stop" once the process has started
            startButton.setEnabled(false);
        }
    }

    private void stopTerminalApp() {
        // Destroy the process and close streams
        try {
            // Stop is enabled only after the worker thread has set process.
            process.destroy();
            process.getInputStream().close();
            process.getOutputStream().close();
            process.getErrorStream().close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Update the status label to indicate that the application is not running
        statusLabel.setText("Status: Not Running");

        // Enable the "Start" button and disable the "Stop" button
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
    }

    // Remove ANSI color escape codes from a line of output
    private String removeAnsiCodes(String text) {
        // Strips only SGR sequences that end in 'm', for example ESC[1;32m. Other escape sequences
        // pass through.
        return text.replaceAll("\u001B\\[[;\\d]*m", "");
    }

    private void addShutdownHook() {
        // Covers a normal JVM exit, including EXIT_ON_CLOSE. It only asks the child to terminate.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (process != null) {
                process.destroy();
            }
        }));
    }

    private void openSettingsDialog() {
        // Open the settings dialog
        SettingsDialog settingsDialog = new SettingsDialog(this);
        settingsDialog.setVisible(true);
    }

    /**
     * Each call builds and adds a new TrayIcon.
     */
    private void minimizeToSystemTray() {
        if (SystemTray.isSupported()) {
            SystemTray systemTray = SystemTray.getSystemTray();
            Image trayIconImage = Toolkit.getDefaultToolkit().getImage(new File("resources/logo.jpg").getAbsolutePath());
            TrayIcon trayIcon = new TrayIcon(trayIconImage, appTitle);
            trayIcon.setImageAutoSize(true);

            // Add action listener to restore from tray
            trayIcon.addActionListener(e -> restoreFromSystemTray());

            try {
                systemTray.add(trayIcon);
                this.setVisible(false);  // Hide the main application window
            } catch (AWTException e) {
                e.printStackTrace();
            }
        } else {
            System.err.println("System tray is not supported on this platform.");
        }
    }

    private void restoreFromSystemTray() {
        SystemTray systemTray = SystemTray.getSystemTray();
        TrayIcon[] trayIcons = systemTray.getTrayIcons();

        // Find the tray icon with the application title and remove it
        for (TrayIcon trayIcon : trayIcons) {
            // Removes only the first match. Any other icons with this tooltip stay in the tray.
            if (trayIcon.getToolTip().equals(appTitle)) {
                systemTray.remove(trayIcon);
                break;
            }
        }

        this.setVisible(true);  // Restore the main application window
        // Clears the iconified state. Without this the window would come back still minimized.
        this.setExtendedState(JFrame.NORMAL);  // Set the state to normal
    }

    public static void main(String[] args) {
        try {
            // Set the look and feel to the system default
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }

        SwingUtilities.invokeLater(() -> {
            WhatsApp whatsapp = new WhatsApp();
            whatsapp.setLocationRelativeTo(null); // Center the frame on the screen
            whatsapp.setResizable(false);
            whatsapp.setVisible(true); // Make the frame visible
        });
    }
}
