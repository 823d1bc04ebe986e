/*
 * Runs a Swing window that launches an external server executable with command-line arguments
 * built from saved settings. The window shows the executable's merged output in a console pane
 * capped at a fixed number of lines, and stops the process when asked. Start hands the launch and
 * the output reading to a worker thread, and that worker posts every UI change back to the event
 * thread with invokeLater. Stop runs directly on the event thread. The fields process,
 * processStarted and serverThread are shared by both threads. The output, exit and I/O-error tasks
 * compare serverThread with their own worker, so a stopped or replaced run cannot change the
 * current run's status or buttons. Console tools search, copy, clear and export the pane text, and
 * the window can hide into the system tray.
 */
package ph.teldanix.ui.whatsapp;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.StyledDocument;

/**
 * WhatsApp server launcher window: starts and stops the server binary and shows its console output.
 */
public class WhatsApp extends JFrame {
    // UI Constants
    private static final Font FONT_TITLE = new Font("SansSerif", Font.BOLD, 14);
    private static final Font FONT_BODY = new Font("SansSerif", Font.PLAIN, 12);
    private static final Font FONT_MONOSPACE = new Font("Monospaced", Font.PLAIN, 12);
    private static final Font FONT_STATUS_INDICATOR = new Font("Monospaced", Font.BOLD, 14);
    private static final Font FONT_SMALL = new Font("SansSerif", Font.PLAIN, 10);
    
    /**
     * The running colour is applied as soon as Start is pressed, so the indicator is already green
     * while the label still reads "Status: Starting...".
     */
    private static final Color COLOR_STATUS_RUNNING = new Color(34, 139, 34);  // Green
    private static final Color COLOR_STATUS_STOPPED = new Color(220, 20, 60);  // Red
    private static final Color COLOR_STATUS_ERROR = new Color(255, 140, 0);    // Orange
    private static final Color COLOR_CONSOLE_BG = new Color(30, 30, 30);
    private static final Color COLOR_CONSOLE_TEXT = new Color(240, 240, 240);
    private static final Color COLOR_HIGHLIGHT = new Color(255, 255, 0, 180);  // Yellow highlight
    
    private static final int SPACING_SMALL = 4;
    private static final int SPACING_MEDIUM = 8;
    private static final int SPACING_LARGE = 12;
    private static final int SPACING_XLARGE = 16;
    
    /**
     * addLineToOutput trims the document back to this many lines after each append; clearing the
     * console restarts the count from zero.
     */
    private static final int MAX_CONSOLE_LINES = 1000;
    /**
     * stopTerminalApp waits on the event thread, first for this graceful period and then for the
     * force-kill period. In the worst case the window does not respond for 5 + 2 = 7 seconds.
     */
    private static final int GRACEFUL_SHUTDOWN_TIMEOUT_SECONDS = 5;
    private static final int FORCE_KILL_TIMEOUT_SECONDS = 2;
    /**
     * The host and port defaults replace a setting only when it is absent or exactly empty. Unlike
     * the purchase code and the secret, these values are not trimmed.
     */
    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final String DEFAULT_PORT = "8899";

    // UI Components
    private JTextPane outputPane;
    private JButton startButton;
    private JButton stopButton;
    private JButton settingsButton;
    private JButton minimizeToTrayButton;
    private JLabel statusLabel;
    private JLabel statusIndicator;
    /**
     * loadSettings is called on every start rather than once here, so each launch builds its
     * command from whatever the manager returns at that moment.
     */
    private SettingsManager settingsManager;

    // Runtime State
    private final String appTitle = "WhatsApp Launcher";
    /**
     * Stays null until the worker has started the executable. It is cleared by Stop and by the
     * worker's finally block while that worker is still the current one.
     */
    private volatile Process process;
    /**
     * Read and set only inside event-thread tasks. It makes the first non-empty output line of a
     * run switch the label to "Status: Running" exactly once.
     */
    private volatile boolean processStarted;
    /**
     * The worker thread of the current start. Stop clears it and the next start replaces it, so
     * the worker of an ended start neither reports to the window nor clears a later start's fields.
     */
    private volatile Thread serverThread;
    /**
     * Built on the first minimize and reused afterwards. Because the same object is kept, the
     * tray's icon list can be checked for it and it is never added twice.
     */
    private TrayIcon cachedTrayIcon;

    /**
     * Must run on the event thread, which main ensures through invokeLater. The whole UI is built
     * here, but no process is started.
     */
    public WhatsApp() {
        this.settingsManager = new SettingsManager();
        initComponents();
    }

    /**
     * Initialize and configure all UI components.
     */
    private void initComponents() {
        setTitle(appTitle);
        // Closing the window ends the JVM. The shutdown hook registered below then asks any
        // running server process to terminate.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(800, 600);

        // Main container
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(SPACING_MEDIUM, SPACING_MEDIUM, SPACING_MEDIUM, SPACING_MEDIUM));
        setContentPane(mainPanel);

        // Load window icon from the working directory
        ImageIcon icon = new ImageIcon(new File("resources/logo.jpg").getAbsolutePath());
        setIconImage(icon.getImage());

        // Console output panel
        JPanel consolePanel = createConsolePanel();
        mainPanel.add(consolePanel, BorderLayout.CENTER);

        // Control buttons panel
        JPanel buttonsPanel = createButtonPanel();
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        // Wire up button actions
        startButton.addActionListener(e -> startTerminalApp());
        // The listeners are attached only after createButtonPanel has run, because that call is
        // what assigns the button fields; attaching them earlier would dereference null.
        stopButton.addActionListener(e -> stopTerminalApp());
        minimizeToTrayButton.addActionListener(e -> minimizeToSystemTray());
        settingsButton.addActionListener(e -> openSettingsDialog());

        // Add window listener for minimize to tray
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent e) {
                // Iconifying the window hides it into the tray instead of leaving it on the
                // taskbar.
                minimizeToSystemTray();
            }
        });

        // Add shutdown hook for cleanup
        addShutdownHook();
        
        // Setup keyboard shortcuts
        setupKeyboardShortcuts();

        // Initial state
        startButton.setEnabled(true);
        // Stop stays disabled until the worker has a real Process to end, so it is never clicked
        // against a null field.
        stopButton.setEnabled(false);
    }

    /**
     * Create the console output panel with custom styling.
     */
    private JPanel createConsolePanel() {
        JPanel consolePanel = new JPanel(new BorderLayout());
        consolePanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLoweredBevelBorder(),
                "Console Output"));

        outputPane = new JTextPane();
        // Users cannot type into the pane; all text arrives through its document, mainly via
        // addLineToOutput.
        outputPane.setEditable(false);
        outputPane.setBackground(COLOR_CONSOLE_BG);
        outputPane.setForeground(COLOR_CONSOLE_TEXT);
        outputPane.setMargin(new Insets(SPACING_MEDIUM, SPACING_MEDIUM, SPACING_MEDIUM, SPACING_MEDIUM));
        outputPane.setFont(FONT_MONOSPACE);
        
        // Add context menu for console
        outputPane.setComponentPopupMenu(createConsoleContextMenu());
        
        JScrollPane scrollPane = new JScrollPane(outputPane);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(SPACING_SMALL, SPACING_SMALL, SPACING_SMALL, SPACING_SMALL));
        
        // Add toolbar above console
        consolePanel.add(createConsoleToolbar(), BorderLayout.NORTH);
        consolePanel.add(scrollPane, BorderLayout.CENTER);

        return consolePanel;
    }
    
    /**
     * Create toolbar for console operations.
     */
    private JToolBar createConsoleToolbar() {
        // The Clear, Copy All and Search buttons call the same methods as the context menu and
        // Ctrl+F, so each action behaves the same whichever entry point is used.
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setBorder(new EmptyBorder(SPACING_SMALL, SPACING_SMALL, SPACING_SMALL, SPACING_SMALL));
        
        JButton clearBtn = new JButton("Clear");
        clearBtn.setFont(FONT_SMALL);
        clearBtn.setToolTipText("Clear console output");
        clearBtn.addActionListener(e -> clearConsole());
        toolbar.add(clearBtn);
        
        toolbar.addSeparator();
        
        JButton copyBtn = new JButton("Copy All");
        copyBtn.setFont(FONT_SMALL);
        copyBtn.setToolTipText("Copy all console text to clipboard");
        copyBtn.addActionListener(e -> copyAllToClipboard());
        toolbar.add(copyBtn);
        
        toolbar.addSeparator();
        
        JButton searchBtn = new JButton("Search");
        searchBtn.setFont(FONT_SMALL);
        searchBtn.setToolTipText("Search console (Ctrl+F)");
        searchBtn.addActionListener(e -> showSearchDialog());
        toolbar.add(searchBtn);
        
        return toolbar;
    }
    
    /**
     * Create context menu for console output.
     */
    private JPopupMenu createConsoleContextMenu() {
        JPopupMenu contextMenu = new JPopupMenu();
        
        JMenuItem copyItem = new JMenuItem("Copy");
        // Copy takes only the current selection. Copy All below takes the whole pane text and also
        // changes the status label for a moment.
        copyItem.addActionListener(e -> outputPane.copy());
        contextMenu.add(copyItem);
        
        JMenuItem copyAllItem = new JMenuItem("Copy All");
        copyAllItem.addActionListener(e -> copyAllToClipboard());
        contextMenu.add(copyAllItem);
        
        JMenuItem selectAllItem = new JMenuItem("Select All");
        selectAllItem.addActionListener(e -> outputPane.selectAll());
        contextMenu.add(selectAllItem);
        
        contextMenu.addSeparator();
        
        JMenuItem clearItem = new JMenuItem("Clear");
        clearItem.addActionListener(e -> clearConsole());
        contextMenu.add(clearItem);
        
        JMenuItem findItem = new JMenuItem("Find...");
        findItem.addActionListener(e -> showSearchDialog());
        contextMenu.add(findItem);
        
        return contextMenu;
    }

    /**
     * Create the button panel with status indicators.
     */
    private JPanel createButtonPanel() {
        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.setBorder(new EmptyBorder(SPACING_MEDIUM, 0, 0, 0));

        // Left side - Status indicator
        JPanel statusPanel = createStatusPanel();
        buttonsPanel.add(statusPanel, BorderLayout.WEST);

        // Right side - Action buttons
        JPanel buttonGroup = createButtonGroup();
        buttonsPanel.add(buttonGroup, BorderLayout.EAST);

        return buttonsPanel;
    }

    /**
     * Create status indicator panel.
     */
    private JPanel createStatusPanel() {
        // Besides the run status, this label temporarily shows copy and search messages. One-shot
        // timers later restore it through updateStatusDisplay.
        statusLabel = new JLabel("Status: Not Running");
        statusLabel.setFont(FONT_BODY);

        // Only the colour of this bullet changes: red when stopped, green once started, orange on
        // an error or a non-zero exit.
        statusIndicator = new JLabel("●"); // Bullet point as status indicator
        statusIndicator.setForeground(COLOR_STATUS_STOPPED);
        statusIndicator.setFont(FONT_STATUS_INDICATOR);

        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
        statusPanel.add(statusIndicator);
        statusPanel.add(Box.createHorizontalStrut(6));
        statusPanel.add(statusLabel);
        
        return statusPanel;
    }

    /**
     * Create button group with consistent sizing.
     */
    private JPanel createButtonGroup() {
        // The shortcuts named in these labels are bound in setupKeyboardShortcuts. Ctrl+S and
        // Ctrl+Q check whether these buttons are enabled, so the buttons' enabled state also gates
        // the keys.
        startButton = new JButton("Start (Ctrl+S)");
        stopButton = new JButton("Stop (Ctrl+Q)");
        settingsButton = new JButton("Settings (Ctrl+T)");
        minimizeToTrayButton = new JButton("Minimize to Tray");

        // Set button sizes and fonts
        Dimension buttonSize = new Dimension(120, 28);
        startButton.setPreferredSize(buttonSize);
        startButton.setFont(FONT_BODY);
        startButton.setToolTipText("Start the WhatsApp server (Ctrl+S)");

        stopButton.setPreferredSize(buttonSize);
        stopButton.setFont(FONT_BODY);
        stopButton.setToolTipText("Stop the WhatsApp server (Ctrl+Q)");

        settingsButton.setPreferredSize(new Dimension(140, 28));
        settingsButton.setFont(FONT_BODY);
        settingsButton.setToolTipText("Open settings dialog (Ctrl+T)");

        Dimension wideButtonSize = new Dimension(140, 28);
        minimizeToTrayButton.setPreferredSize(wideButtonSize);
        minimizeToTrayButton.setFont(FONT_BODY);
        minimizeToTrayButton.setToolTipText("Minimize application to system tray");

        JPanel buttonGroup = new JPanel();
        buttonGroup.setLayout(new BoxLayout(buttonGroup, BoxLayout.X_AXIS));
        // Leading glue takes up the spare width, so the buttons sit at the right end of their
        // panel.
        buttonGroup.add(Box.createHorizontalGlue());
        buttonGroup.add(startButton);
        buttonGroup.add(Box.createHorizontalStrut(SPACING_MEDIUM));
        buttonGroup.add(stopButton);
        buttonGroup.add(Box.createHorizontalStrut(SPACING_LARGE));
        buttonGroup.add(settingsButton);
        buttonGroup.add(Box.createHorizontalStrut(SPACING_MEDIUM));
        buttonGroup.add(minimizeToTrayButton);
        
        return buttonGroup;
    }

    /**
     * Start the WhatsApp server process.
     */
    private void startTerminalApp() {
        // A second start while a live process exists returns silently. Before the worker assigns
        // the process, the field is still null, and the disabled Start button is what prevents a
        // double launch.
        if (process != null && process.isAlive()) {
            return; // Already running
        }

        // Any key that is absent from the returned map reads as null here. Each check below treats
        // null and empty the same way.
        HashMap<String, String> settings = settingsManager.loadSettings();
        String purchaseCode = settings.get("purchase_code");
        String secretKey = settings.get("secret");
        String host = settings.get("host");
        String port = settings.get("port");
        String ngrokToken = settings.get("ngrok_token");
        String ngrokServer = settings.get("ngrok_server");
        String autoread = settings.get("autoread");
        String proxyHost = settings.get("proxy_host");
        String proxyPort = settings.get("proxy_port");
        String proxyProtocol = settings.get("proxy_protocol");
        String proxyUsername = settings.get("proxy_username");
        String proxyPassword = settings.get("proxy_password");

        // Validate required settings
        if (purchaseCode == null || purchaseCode.trim().isEmpty()) {
            // A purchase code that is blank after trimming counts as missing. The method returns
            // before any thread is created or any label changes, so the previous status stays as
            // it was.
            JOptionPane.showMessageDialog(this,
                    "Purchase Code is required. Please configure it in Settings.",
                    "Configuration Required",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (secretKey == null || secretKey.trim().isEmpty()) {
            // The secret is validated in the same way as the purchase code. Both must pass before
            // the command is built.
            JOptionPane.showMessageDialog(this,
                    "Secret Key is required. Please configure it in Settings.",
                    "Configuration Required",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Use defaults if not set
        if (host == null || host.isEmpty()) {
            host = DEFAULT_HOST;
        }
        if (port == null || port.isEmpty()) {
            port = DEFAULT_PORT;
        }
        // A missing autoread setting means true, and so do "1" and "true" in any letter case.
        // Anything else, including an empty string or "0", gives false. For example, "TRUE"
        // becomes --autoread=true.
        boolean autoreadBool = autoread == null || autoread.equals("1") || autoread.equalsIgnoreCase("true");

        // Build command
        List<String> command = new ArrayList<>();
        // ProcessBuilder passes each list element to the executable as one argument without a
        // shell. A value containing spaces therefore arrives as a single argument and is not
        // split.
        command.add("./resources/binary/titansys-whatsapp-win.exe");
        command.add("--debug=false");
        command.add("--autoread=" + autoreadBool);
        command.add("--host=" + host);
        command.add("--port=" + port);
        // The purchase code and the secret go on the command line in clear text. Only the console
        // echo hides them, through maskSensitiveCommand.
        command.add("--pcode=" + purchaseCode);
        command.add("--key=" + secretKey);

        // The token and server flags are added only as a pair. If only one of the two settings is
        // filled in, neither flag is passed.
        if (ngrokToken != null && !ngrokToken.isEmpty() &&
                ngrokServer != null && !ngrokServer.isEmpty()) {
            command.add("--ngroktoken=" + ngrokToken);
            command.add("--ngrokserver=" + ngrokServer);
        }

        // A proxy host and a proxy port are both needed before any proxy flag is passed. Within
        // that case, the protocol, username and password are each appended independently, whenever
        // they are non-empty.
        if (proxyHost != null && !proxyHost.isEmpty() &&
                proxyPort != null && !proxyPort.isEmpty()) {
            command.add("--proxy-host=" + proxyHost);
            command.add("--proxy-port=" + proxyPort);

            if (proxyProtocol != null && !proxyProtocol.isEmpty()) {
                command.add("--proxy-protocol=" + proxyProtocol);
            }
            if (proxyUsername != null && !proxyUsername.isEmpty()) {
                command.add("--proxy-username=" + proxyUsername);
            }
            if (proxyPassword != null && !proxyPassword.isEmpty()) {
                command.add("--proxy-password=" + proxyPassword);
            }
        }

        // Start process in background thread
        Thread terminalThread = new Thread(() -> {
            // The worker keeps its own Thread object so that tasks it posts later can check
            // whether serverThread still points to it.
            Thread worker = Thread.currentThread();
            try {
                ProcessBuilder processBuilder = new ProcessBuilder(command);
                // Merging stderr into stdout lets the single reader below see both streams in
                // output order, and leaves no second pipe that goes unread.
                processBuilder.redirectErrorStream(true);
                // The child runs in the same directory as this JVM's user.dir.
                processBuilder.directory(new File(System.getProperty("user.dir")));

                // The field is written from this worker thread and read from the event thread,
                // which is why it is declared volatile. Stop may clear it, and a later start
                // replace it, while this worker still reads its own process.
                Process started = processBuilder.start();
                process = started;
                
                // Show startup message
                SwingUtilities.invokeLater(() -> {
                    // Stop is enabled only now, so it always finds the process it has to end.
                    stopButton.setEnabled(true);
                    // This task is queued before any output-line task. invokeLater runs tasks in
                    // order, so the banner always appears above the server's first line.
                    addLineToOutput("Starting WhatsApp server...");
                    addLineToOutput("Command: " + maskSensitiveCommand(command));
                    addLineToOutput("----------------------------------------");
                });

                // readLine blocks until a full line or end of stream arrives. End of stream comes
                // when the process closes its output, normally when it exits. The
                // try-with-resources block closes the stream on every exit path.
                try (BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // A copy is needed because line is reassigned on each loop pass, and a
                        // lambda can capture only an effectively final variable.
                        final String finalLine = line;
                        SwingUtilities.invokeLater(() -> {
                            // ANSI codes are stripped first and whitespace is trimmed second. A
                            // line holding only colour codes and spaces therefore becomes empty
                            // and is dropped, not printed as a blank line.
                            String cleanLine = removeAnsiCodes(finalLine).trim();
                            // Once Stop or a later start has taken over, a stopped server's last
                            // lines are dropped, so they cannot set "Status: Running" again.
                            if (!cleanLine.isEmpty() && serverThread == worker) {
                                // First non-empty output line marks the server as running
                                if (!processStarted) {
                                    // The first accepted line after start flips the label from
                                    // "Starting..." to "Running"; later lines leave the label
                                    // alone until the run ends.
                                    processStarted = true;
                                    statusLabel.setText("Status: Running");
                                }
                                addLineToOutput(cleanLine);
                            }
                        });
                    }
                }

                // Process has ended
                int exitCode = started.waitFor();
                
                // waitFor is reached only after the reader hit end of stream. Its task is
                // therefore queued behind every line task and prints the exit code last.
                SwingUtilities.invokeLater(() -> {
                    // Stop has already reported a server that it ended, and a later start must
                    // keep its own status and buttons.
                    if (serverThread != worker) {
                        return;
                    }
                    addLineToOutput("----------------------------------------");
                    addLineToOutput("Process exited with code: " + exitCode);
                    
                    // Exit code 0 shows "Status: Stopped" in red. Any other code, for example 1,
                    // shows "Status: Error (Exit Code: 1)" in orange.
                    if (exitCode == 0) {
                        statusLabel.setText("Status: Stopped");
                        statusIndicator.setForeground(COLOR_STATUS_STOPPED);
                    } else {
                        statusLabel.setText("Status: Error (Exit Code: " + exitCode + ")");
                        statusIndicator.setForeground(COLOR_STATUS_ERROR);
                    }
                    
                    startButton.setEnabled(true);
                    stopButton.setEnabled(false);
                });

            } catch (IOException e) {
                // The IOException can come from start, for example when the executable is missing,
                // before process is assigned. In that case Stop was never enabled and only Start
                // needs re-enabling.
                SwingUtilities.invokeLater(() -> {
                    // Stopping a server closes its output stream, which ends the read above with
                    // an IOException; Stop has already reported that end.
                    if (serverThread != worker) {
                        return;
                    }
                    // The modal dialog blocks this event-thread task until it is dismissed. The
                    // console line and the status changes below appear only after that.
                    showError("start server process", e);
                    addLineToOutput("ERROR: " + e.getMessage());
                    statusLabel.setText("Status: Error");
                    statusIndicator.setForeground(COLOR_STATUS_ERROR);
                    startButton.setEnabled(true);
                    stopButton.setEnabled(false);
                });
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that code further up this thread can still see
                // that the wait was interrupted.
                Thread.currentThread().interrupt();
                SwingUtilities.invokeLater(() -> {
                    addLineToOutput("Process was interrupted");
                    statusLabel.setText("Status: Interrupted");
                    statusIndicator.setForeground(COLOR_STATUS_ERROR);
                    startButton.setEnabled(true);
                    stopButton.setEnabled(false);
                });
            } finally {
                // Clearing both fields in finally runs on every exit path, so the next start is
                // never blocked by a stale process reference; a later start's fields stay.
                if (serverThread == worker) {
                    // This runs on the worker thread, and it reads the volatile serverThread to
                    // decide whether these fields still belong to this run.
                    this.process = null;
                    this.processStarted = false;
                }
            }
        });
        terminalThread.setName("WhatsApp-Server-Thread");
        // serverThread is set before start, so the worker's first comparison already finds itself
        // current. If it were set afterwards, a fast first line could be dropped as belonging to
        // an old run.
        serverThread = terminalThread;
        terminalThread.start();

        // Update UI immediately; Stop is enabled once the process has started.
        statusLabel.setText("Status: Starting...");
        statusIndicator.setForeground(COLOR_STATUS_RUNNING);
        // Disabling Start covers the gap before the worker assigns process, when the alive check
        // at the top of this method would still let a second launch through.
        startButton.setEnabled(false);
    }

    /**
     * Stop the WhatsApp server process gracefully, force killing it after a timeout.
     */
    private synchronized void stopTerminalApp() {
        // A local copy is used because the worker's finally block may null the volatile field
        // while this method is still waiting.
        Process p = this.process;
        if (p != null && p.isAlive()) {
            addLineToOutput("Stopping server...");
            try {
                p.destroy();
                // The wait returns false if the process is still alive after the graceful period.
                // That result is what triggers the forced kill below.
                boolean terminated = p.waitFor(GRACEFUL_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                
                if (!terminated && p.isAlive()) {
                    addLineToOutput("Force killing process...");
                    // The result of the second wait is not checked; "Server stopped" is printed
                    // once the waits return.
                    p.destroyForcibly();
                    p.waitFor(FORCE_KILL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                }
                
                addLineToOutput("Server stopped");
            } catch (InterruptedException e) {
                // The interrupt flag is restored on the event thread. The status and button reset
                // after this catch still runs.
                Thread.currentThread().interrupt();
                addLineToOutput("Stop interrupted: " + e.getMessage());
            }
        }

        // The reset runs even when no process is alive. For example, after a run has already
        // exited, it switches an error label back to "Not Running".
        statusLabel.setText("Status: Not Running");
        statusIndicator.setForeground(COLOR_STATUS_STOPPED);
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        // The fields are reset here too, so the state is consistent even when the worker thread's
        // finally block has not run yet.
        this.process = null;
        this.processStarted = false;
        // This method finishes on the event thread before any task queued by the old worker can
        // run. The old worker's exit or I/O-error task therefore finds serverThread null and
        // returns without printing a second end-of-run report.
        this.serverThread = null;
    }

    /**
     * Remove ANSI color escape codes from terminal output.
     */
    private String removeAnsiCodes(String text) {
        return text.replaceAll("\u001B\\[[;\\d]*m", "");
    }

    /**
     * Append a single line to the console with automatic buffer limiting and auto-scroll.
     * 
     * @param line The line of text to append
     */
    private void addLineToOutput(String line) {
        try {
            StyledDocument doc = outputPane.getStyledDocument();
            
            // Add the line with newline
            doc.insertString(doc.getLength(), line + "\n", null);
            
            // Limit buffer size - remove oldest lines if exceeding MAX_CONSOLE_LINES. The text ends
            // with a newline, so the last element is an empty line that is not counted.
            int lineCount = doc.getDefaultRootElement().getElementCount() - 1;
            if (lineCount > MAX_CONSOLE_LINES) {
                int endOffset = doc.getDefaultRootElement().getElement(lineCount - MAX_CONSOLE_LINES).getStartOffset();
                doc.remove(0, endOffset);
            }
            
            // Auto-scroll to bottom
            outputPane.setCaretPosition(doc.getLength());
            
        } catch (BadLocationException e) {
            // A failed append is reported only on stderr. The console itself stays as it was.
            System.err.println("Console append error: " + e.getMessage());
        }
    }
    
    /**
     * Clear all console output.
     */
    private void clearConsole() {
        // Replacing the text resets the document, so the line cap in addLineToOutput counts from
        // zero again.
        outputPane.setText("");
    }
    
    /**
     * Copy all console text to system clipboard.
     */
    private void copyAllToClipboard() {
        String text = outputPane.getText();
        // An empty pane copies nothing and leaves the status label untouched.
        if (text != null && !text.isEmpty()) {
            StringSelection selection = new StringSelection(text);
            // The selection is passed as its own clipboard owner.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
            statusLabel.setText("Console copied to clipboard");
            
            // Reset status after 2 seconds
            Timer timer = new Timer(2000, e -> updateStatusDisplay());
            // The one-shot timer fires on the event thread. updateStatusDisplay then sets Running
            // or Not Running from the process field, whatever the label said before the copy.
            timer.setRepeats(false);
            timer.start();
        }
    }

    /**
     * Mask sensitive information in command for logging.
     */
    private String maskSensitiveCommand(List<String> command) {
        // Only the values of --key, --pcode and --proxy-password are hidden. For example,
        // "--key=abc" prints as "--key=***". All other arguments appear unchanged, joined by
        // single spaces.
        return command.stream()
                .map(arg -> {
                    if (arg.startsWith("--key=") || arg.startsWith("--pcode=") || 
                        arg.startsWith("--proxy-password=")) {
                        String[] parts = arg.split("=", 2);
                        return parts[0] + "=***";
                    }
                    return arg;
                })
                .collect(Collectors.joining(" "));
    }

    /**
     * Show user-friendly error dialog with helpful message.
     * 
     * @param operation The operation that failed (e.g., "start server process")
     * @param e The exception that caused the error
     */
    private void showError(String operation, Exception e) {
        // If the exception has no message, string concatenation inserts the text "null" after
        // "What happened:".
        String message = "Failed to " + operation + "\n\n" +
                "What happened:\n" +
                "  " + e.getMessage() + "\n\n" +
                "What to do:\n" +
                "  Check the console output for details\n" +
                "  or contact support if the problem persists.";
        
        // The dialog is modal. All shown callers run on the event thread, so the caller waits here
        // until the user closes it.
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
        
        // Also log to console for debugging
        System.err.println("Error: " + operation + " - " + e.getMessage());
        e.printStackTrace();
    }
    
    /**
     * Setup keyboard shortcuts.
     */
    private void setupKeyboardShortcuts() {
        // Binding on the root pane with WHEN_IN_FOCUSED_WINDOW makes every shortcut work whichever
        // child component holds the focus.
        JRootPane rootPane = this.getRootPane();
        
        // Ctrl+F for search
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK),
            "search"
        );
        // Each action-map key matches the name given to the input map just above; that name is
        // what links the keystroke to the action.
        rootPane.getActionMap().put("search", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showSearchDialog();
            }
        });
        
        // Ctrl+E for export
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK),
            "export"
        );
        // No button or menu item in this class calls exportLogs, so Ctrl+E is the only way to
        // reach it.
        rootPane.getActionMap().put("export", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportLogs();
            }
        });
        
        // Ctrl+S for start
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK),
            "start"
        );
        rootPane.getActionMap().put("start", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The shortcut checks the button's enabled state, so pressing it during a run or a
                // pending start does nothing, just like clicking the disabled button.
                if (startButton.isEnabled()) {
                    startTerminalApp();
                }
            }
        });
        
        // Ctrl+Q for stop
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK),
            "stop"
        );
        rootPane.getActionMap().put("stop", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ctrl+Q is likewise ignored while Stop is disabled, for example before the worker
                // has assigned the process.
                if (stopButton.isEnabled()) {
                    stopTerminalApp();
                }
            }
        });
        
        // Ctrl+T for settings
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK),
            "settings"
        );
        rootPane.getActionMap().put("settings", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSettingsDialog();
            }
        });
    }
    
    /**
     * Show search dialog for console output.
     */
    private void showSearchDialog() {
        // Returns null when the dialog is cancelled; the check below treats that the same as a
        // blank entry.
        String searchTerm = JOptionPane.showInputDialog(
            this,
            "Search in console output:",
            "Search",
            JOptionPane.PLAIN_MESSAGE
        );
        
        if (searchTerm != null && !searchTerm.trim().isEmpty()) {
            // The term is trimmed before the search, so leading or trailing spaces can never be
            // part of what is searched for.
            highlightSearchTerm(searchTerm.trim());
        }
    }
    
    /**
     * Highlight search term in console (case-insensitive).
     */
    private void highlightSearchTerm(String searchTerm) {
        Highlighter highlighter = outputPane.getHighlighter();
        // Highlights from the previous search are removed first, so only the current term's
        // matches stay marked.
        highlighter.removeAllHighlights();
        
        try {
            // The document's own text has one character for each line break, whatever the
            // platform's separator, so its match offsets are the highlight offsets.
            String text = outputPane.getDocument().getText(0, outputPane.getDocument().getLength());
            // Both the text and the term are lowercased, which makes the match case-insensitive
            // while the offsets still point into the original text.
            String textLower = text.toLowerCase();
            String search = searchTerm.toLowerCase();
            
            int pos = 0;
            int foundCount = 0;
            int firstMatch = -1;
            
            // Matches do not overlap, because the search resumes after each match. For example,
            // searching "aa" in "aaaa" finds 2 matches, at offsets 0 and 2.
            while ((pos = textLower.indexOf(search, pos)) >= 0) {
                highlighter.addHighlight(pos, pos + search.length(), 
                    new DefaultHighlighter.DefaultHighlightPainter(COLOR_HIGHLIGHT));
                if (firstMatch == -1) {
                    firstMatch = pos;
                }
                pos += search.length();
                foundCount++;
            }
            
            if (foundCount > 0) {
                // Moving the caret to the first match scrolls the pane so that the match is
                // visible.
                outputPane.setCaretPosition(firstMatch);
                statusLabel.setText("Found " + foundCount + " matches for '" + searchTerm + "'");
                
                // Reset status after 3 seconds
                Timer timer = new Timer(3000, e -> {
                    // The label is restored only if it still shows the search result. A status set
                    // by the server run in the meantime is left as it is.
                    if (statusLabel.getText().contains("Found")) {
                        updateStatusDisplay();
                    }
                });
                timer.setRepeats(false);
                timer.start();
            } else {
                JOptionPane.showMessageDialog(this, 
                    "No matches found for: " + searchTerm, 
                    "Search", 
                    JOptionPane.INFORMATION_MESSAGE);
            }
            
        } catch (BadLocationException e) {
            showError("search console", e);
        }
    }
    
    /**
     * Show the running state of the server process in the status label.
     */
    private void updateStatusDisplay() {
        // Only Running or Not Running can come out of this method. Starting, Error and exit-code
        // texts are replaced when a timer calls it.
        if (process != null && process.isAlive()) {
            statusLabel.setText("Status: Running");
        } else {
            statusLabel.setText("Status: Not Running");
        }
    }
    
    /**
     * Export console logs to file.
     */
    private void exportLogs() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Export Console Logs");
        // The milliseconds timestamp in the suggested file name gives each export a distinct
        // default name.
        fileChooser.setSelectedFile(new File("whatsapp-logs-" + System.currentTimeMillis() + ".txt"));
        
        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // FileWriter replaces the contents of an existing file at the chosen path rather than
            // appending to them.
            try (FileWriter writer = new FileWriter(fileChooser.getSelectedFile())) {
                writer.write("# WhatsApp Server Console Logs\n");
                writer.write("# Exported: " + new Date() + "\n");
                writer.write("# " + "=".repeat(50) + "\n\n");
                // Three header lines come first, and then the pane text exactly as shown, already
                // capped and stripped of ANSI codes.
                writer.write(outputPane.getText());
                
                JOptionPane.showMessageDialog(this, 
                    "Logs exported successfully to:\n" + fileChooser.getSelectedFile().getAbsolutePath(),
                    "Export Complete",
                    JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException e) {
                showError("export logs", e);
            }
        }
    }
    
    /**
     * Add shutdown hook for cleanup.
     */
    private void addShutdownHook() {
        // The hook runs when the JVM shuts down, including through EXIT_ON_CLOSE. It requests
        // termination and does not wait for the process to end.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (process != null) {
                process.destroy();
            }
        }));
    }

    /**
     * Open settings dialog.
     */
    private void openSettingsDialog() {
        // A new dialog is created on every call, with this window passed to its constructor.
        SettingsDialog settingsDialog = new SettingsDialog(this);
        settingsDialog.setVisible(true);
    }

    /**
     * Minimize the application to the system tray.
     */
    private void minimizeToSystemTray() {
        // Without tray support, the window stays visible and only a warning is shown.
        if (!SystemTray.isSupported()) {
            JOptionPane.showMessageDialog(this, "System tray is not supported on this platform.", "System Tray Not Supported", JOptionPane.WARNING_MESSAGE);
            return;
        }

        SystemTray systemTray = SystemTray.getSystemTray();
        
        // The icon and its listener are built only once, so repeated minimizes do not register
        // extra restore listeners.
        if (cachedTrayIcon == null) {
            Image trayIconImage = Toolkit.getDefaultToolkit().getImage(new File("resources/logo.jpg").getAbsolutePath());
            cachedTrayIcon = new TrayIcon(trayIconImage, appTitle);
            cachedTrayIcon.setImageAutoSize(true);

            cachedTrayIcon.addActionListener(e -> restoreFromSystemTray());
        }

        // Add the tray icon only if it is not already present
        if (!Arrays.asList(systemTray.getTrayIcons()).contains(cachedTrayIcon)) {
            try {
                systemTray.add(cachedTrayIcon);
            } catch (AWTException e) {
                showError("minimize to system tray", e);
                // Returning here keeps the window visible, so it is not hidden with no tray icon
                // to bring it back.
                return;
            }
        }

        // Hiding the window does not touch the server process; the process and its worker thread
        // keep running.
        setVisible(false);
    }

    /**
     * Restore the application from the system tray.
     */
    private void restoreFromSystemTray() {
        SystemTray systemTray = SystemTray.getSystemTray();
        TrayIcon[] trayIcons = systemTray.getTrayIcons();
        for (TrayIcon trayIcon : trayIcons) {
            // Icons are matched by their tooltip, the window title that the cached icon is created
            // with.
            if (trayIcon.getToolTip().equals(appTitle)) {
                // Only the first icon whose tooltip matches is removed; the loop stops there.
                systemTray.remove(trayIcon);
                break;
            }
        }

        setVisible(true);
        // Setting NORMAL undoes the iconified state that sent the window to the tray, so it
        // reappears at full size.
        setExtendedState(Frame.NORMAL);
    }

    /**
     * Application entry point.
     */
    public static void main(String[] args) {
        try {
            // The look and feel is installed before any component is created, so every component
            // built afterwards uses it.
            FlatDarkLaf.setup();
        } catch (Exception e) {
            System.err.println("Failed to set look and feel: " + e.getMessage());
            // Fallback to system look and feel
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ex) {
                System.err.println("Failed to set fallback look and feel: " + ex.getMessage());
            }
        }
        
        // The window is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            WhatsApp whatsapp = new WhatsApp();
            // Passing null centres the window on the screen.
            whatsapp.setLocationRelativeTo(null);
            whatsapp.setResizable(true);
            whatsapp.setMinimumSize(new Dimension(600, 400));
            whatsapp.setVisible(true);
        });
    }
}
