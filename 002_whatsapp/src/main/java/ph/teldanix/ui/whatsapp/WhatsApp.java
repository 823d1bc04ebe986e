/*
 * A main window runs an external executable as a child process and shows its console output. Start
 * loads the saved settings, builds the command line, and launches the child on a background
 * thread. That thread streams the merged output into the text pane through invokeLater, and Stop
 * destroys the child. The process field is shared by the event thread, the launcher thread and a
 * shutdown hook. Minimizing hides the window behind a tray icon that restores it. The Settings
 * dialog writes the database that the next Start reads.
 */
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
    private JButton startButton, stopButton, settingsButton, minimizeToTrayButton;
    private JLabel statusLabel;
    private SettingsManager settingsManager;
    /**
     * Also the tray icon's tooltip, which restoreFromSystemTray matches to find the icon to
     * remove.
     */
    private final String appTitle = "Titan Systems WhatsApp";
    /**
     * Written by the launcher thread and read on the event thread by Start and Stop and by the
     * shutdown hook, hence volatile.
     */
    private volatile Process process;
    
    public WhatsApp() {
        settingsManager = new SettingsManager();
        initComponents();
    }
    
    private void initComponents() {
        setTitle(appTitle);
        // Closing exits the JVM, which runs the shutdown hook and destroys the child.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(800, 600);
        setLayout(new BorderLayout());
        
        // Resolved against the working directory, like the database path.
        ImageIcon icon = new ImageIcon(new File("resources/logo.jpg").getAbsolutePath());
        setIconImage(icon.getImage());
        
        outputPane = new JTextPane();
        outputPane.setBackground(Color.BLACK);
        outputPane.setForeground(Color.WHITE);
        outputPane.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(outputPane);
        add(scrollPane, BorderLayout.CENTER);
        
        JPanel buttonsPanel = new JPanel();

        buttonsPanel.setLayout(new BorderLayout());

        startButton = new JButton("Start");
        stopButton = new JButton("Stop");
        minimizeToTrayButton = new JButton("Minimize to Tray");
        settingsButton = new JButton("Settings");
        statusLabel = new JLabel("Status: Not Running");        
        statusLabel.setBorder(new EmptyBorder(0, 7, 0, 0));

        buttonsPanel.add(statusLabel, BorderLayout.WEST);
        
        JPanel buttonsGroup = new JPanel();
        buttonsGroup.add(startButton);
        buttonsGroup.add(stopButton);
        buttonsGroup.add(minimizeToTrayButton);
        buttonsGroup.add(settingsButton);
        
        buttonsPanel.add(buttonsGroup, BorderLayout.EAST);

        add(buttonsPanel, BorderLayout.SOUTH);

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

        // Minimizing from the title bar goes to the tray the same way the button does.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent e) {
                minimizeToSystemTray();
            }
        });

        addShutdownHook();
                
        startButton.setEnabled(true);
        // Stop stays disabled until the launcher thread confirms the child started.
        stopButton.setEnabled(false);
    }
    
    private void startTerminalApp() {
        // A second launch is refused while the child runs, but one that has exited can be started
        // again.
        if (process == null || !process.isAlive()) {
            HashMap<String, String> settings = settingsManager.loadSettings();
            String purchaseCode = settings.get("purchase_code");
            String host = settings.get("host") == null || settings.get("host").isEmpty() ? "127.0.0.1" : settings.get("host");
            String port = settings.get("port") == null || settings.get("port").isEmpty() ? "7001" : settings.get("port");
            String ngrokToken = settings.get("ngrok_token");
            String ngrokServer = settings.get("ngrok_server");
            System.out.println(host);
            System.out.println(port);
            // With no settings row, purchaseCode is null and string concatenation writes the text
            // "null" into the argument.
            StringBuilder commandBuilder = new StringBuilder("./resources/binary/titansys-whatsapp-win.exe --debug=\"yes\" --host=\"" + host + "\" --port=\"" + port + "\" --pcode=\"" + purchaseCode + "\"");
            // Both ngrok values must be non-empty to be passed. A token without a server, or the
            // reverse, adds neither.
            if (ngrokToken != null && ngrokServer != null && !ngrokToken.isEmpty() && !ngrokServer.isEmpty()) {
                commandBuilder.append(" --ngroktoken=\"").append(ngrokToken).append("\"");
                commandBuilder.append(" --ngrokserver=\"").append(ngrokServer).append("\"");
            }
            String command = commandBuilder.toString();
            Thread terminalThread = new Thread(() -> {
                // Set once the binary runs, so a failure to start it is told from a stream that
                // Stop closed.
                boolean launched = false;
                try {
                    // Splitting on spaces gives the argument list that ProcessBuilder takes, with
                    // the program path first.
                    ProcessBuilder processBuilder = new ProcessBuilder(command.split(" "));
                    // stderr is merged into stdout, so the one reader below drains both and the
                    // child cannot stall on a full error pipe.
                    processBuilder.redirectErrorStream(true);
                    process = processBuilder.start();
                    launched = true;
                    // Stop is enabled only now, so it always finds the process it has to end.
                    SwingUtilities.invokeLater(() -> stopButton.setEnabled(true));
                    InputStream inputStream = process.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    String line;
                    // readLine returns null at end of stream, when the child exits or is
                    // destroyed, and the thread then ends.
                    while ((line = bufferedReader.readLine()) != null) {
                        // The loop variable changes on each pass, so an effectively final copy is
                        // captured by the lambda.
                        final String finalLine = line;
                        SwingUtilities.invokeLater(() -> {
                            // invokeLater runs tasks in the order posted, so lines appear in
                            // output order. Moving the caret to the end keeps the pane scrolled to
                            // the newest line.
                            String cleanLine = removeAnsiCodes(finalLine).trim();
                            outputPane.setText(outputPane.getText() + cleanLine + "\n");
                            outputPane.setCaretPosition(outputPane.getDocument().getLength());
                        });
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // After a successful launch, an IOException is only printed and the window
                    // state is left as it is.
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
            terminalThread.start();
            // This is set as soon as the thread is started; a process that fails to launch sets
            // the error status instead.
            statusLabel.setText("Status: Running");
            // Disabling Start at once stops a second click from launching again before the
            // background thread has set process.
            startButton.setEnabled(false);
        }
    }

    private void stopTerminalApp() {
        if (process != null && process.isAlive()) {
            // destroy asks the child to end. The reader thread then reaches end of stream and
            // exits.
            process.destroy();
        }
        // The label is not updated if the process exits on its own; Stop then still resets the
        // window, so Start is offered again.
        statusLabel.setText("Status: Not Running");
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
    }

    private String removeAnsiCodes(String text) {
        return text.replaceAll("\u001B\\[[;\\d]*m", "");
    }


    private void addShutdownHook() {
        // Runs on JVM exit, including EXIT_ON_CLOSE, so a running child does not outlive the
        // window.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (process != null) {
                process.destroy();
            }
        }));
    }

    private void openSettingsDialog() {
        // Each open builds a new dialog that reloads from the database. Because it is modal, this
        // call returns only after the dialog is disposed.
        SettingsDialog settingsDialog = new SettingsDialog(this);
        settingsDialog.setVisible(true);
    }

    private void minimizeToSystemTray() {
        // Without tray support the window stays visible and only a message goes to stderr.
        if (SystemTray.isSupported()) {
            SystemTray systemTray = SystemTray.getSystemTray();
            Image trayIconImage = Toolkit.getDefaultToolkit().getImage(new File("resources/logo.jpg").getAbsolutePath());
            // A new icon is made on each minimize. Its tooltip is appTitle, which is what restore
            // looks for.
            TrayIcon trayIcon = new TrayIcon(trayIconImage, appTitle);
            trayIcon.setImageAutoSize(true);

            trayIcon.addActionListener(e -> restoreFromSystemTray());

            try {
                systemTray.add(trayIcon);
                // The window is hidden only after the icon is added, so a failed add leaves it on
                // screen.
                setVisible(false);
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
        for (TrayIcon trayIcon : trayIcons) {
            // Only the first icon whose tooltip matches is removed.
            if (trayIcon.getToolTip().equals(appTitle)) {
                systemTray.remove(trayIcon);
                break;
            }
        }
        setVisible(true);
        // This clears the iconified state left when the window was minimized from the title bar.
        setExtendedState(JFrame.NORMAL);
    }
    
    public static void main(String[] args) {
        try {
            // The look and feel is set before any component exists. On failure Swing keeps its
            // default.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }

        // The frame is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            WhatsApp whatsapp = new WhatsApp();
            whatsapp.setLocationRelativeTo(null);
            whatsapp.setResizable(false);
            whatsapp.setVisible(true);
        });
    }
}
