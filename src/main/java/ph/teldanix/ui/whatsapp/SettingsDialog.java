package ph.teldanix.ui.whatsapp;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class SettingsDialog extends JDialog {
    private JTextField purchaseCodeField;
    private JTextField secretKeyField;
    private JTextField hostField;
    private JTextField portField;
    private JTextField ngrokTokenField;
    private JTextField ngrokServerField;
    private JCheckBox autoreadCheckBox;
    private JTextField proxyHostField;
    private JTextField proxyPortField;
    private JTextField proxyProtocolField;
    private JTextField proxyUsernameField;
    private JTextField proxyPasswordField;
    private JButton saveButton;

    /**
     * Connect to a SQLite database.
     * @return the Connection object
     */
    private Connection connect() throws SQLException {
        // SQLite connection string
        String url = "jdbc:sqlite:resources/local.db";
        // A file that the driver cannot open throws here, so the SQLException handlers below
        // print it and the dialog still opens.
        return DriverManager.getConnection(url);
    }

    /**
     * Create the settings table if it does not already exist.
     */
    private void createSettingsTable() {
        // The table holds a single row, always written and read with id 1. Every column but
        // autoread is TEXT, so the ports are stored as typed and never checked as numbers;
        // autoread is INTEGER because SettingsManager reads it with getInt.
        String sql = "CREATE TABLE IF NOT EXISTS settings (\n"
                   + " id INTEGER PRIMARY KEY,\n"
                   + " purchase_code TEXT,\n"
                   + " secret TEXT,\n"
                   + " host TEXT,\n"
                   + " port TEXT,\n"
                   + " ngrok_token TEXT,\n"
                   + " ngrok_server TEXT,\n"
                   + " autoread INTEGER,\n"
                   + " proxy_host TEXT,\n"
                   + " proxy_port TEXT,\n"
                   + " proxy_protocol TEXT,\n"
                   + " proxy_username TEXT,\n"
                   + " proxy_password TEXT\n"
                   + ");";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            // Create settings table
            stmt.execute(sql);
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Save settings to the database.
     */
    private void saveSettings() {
        // INSERT OR REPLACE keyed on id 1 overwrites the one settings row, so repeated saves never
        // add rows. Every field is written, and an empty field is stored as an empty string, not
        // as NULL; autoread is stored as 1 or 0.
        String sql = "INSERT OR REPLACE INTO settings (id, purchase_code, secret, host, port, ngrok_token, ngrok_server, autoread, proxy_host, proxy_port, proxy_protocol, proxy_username, proxy_password) VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = connect();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, purchaseCodeField.getText());
            pstmt.setString(2, secretKeyField.getText());
            pstmt.setString(3, hostField.getText());
            pstmt.setString(4, portField.getText());
            pstmt.setString(5, ngrokTokenField.getText());
            pstmt.setString(6, ngrokServerField.getText());
            pstmt.setInt(7, autoreadCheckBox.isSelected() ? 1 : 0);
            pstmt.setString(8, proxyHostField.getText());
            pstmt.setString(9, proxyPortField.getText());
            pstmt.setString(10, proxyProtocolField.getText());
            pstmt.setString(11, proxyUsernameField.getText());
            pstmt.setString(12, proxyPasswordField.getText());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            // A failed write keeps the dialog open with the user's input, and says so.
            JOptionPane.showMessageDialog(this, "Failed to save settings:\n" + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Close the dialog after saving
        dispose();
    }

    /**
     * Load settings from the database.
     */
    private void loadSettings() {
        String sql = "SELECT purchase_code, secret, host, port, ngrok_token, ngrok_server, autoread, proxy_host, proxy_port, proxy_protocol, proxy_username, proxy_password FROM settings WHERE id = 1";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            // On a fresh database there is no row, so the fields stay empty and autoread stays
            // ticked. A NULL column comes back as null and clears its field.
            if (rs.next()) {
                purchaseCodeField.setText(rs.getString("purchase_code"));
                secretKeyField.setText(rs.getString("secret"));
                hostField.setText(rs.getString("host"));
                portField.setText(rs.getString("port"));
                ngrokTokenField.setText(rs.getString("ngrok_token"));
                ngrokServerField.setText(rs.getString("ngrok_server"));
                autoreadCheckBox.setSelected(rs.getInt("autoread") == 1);
                proxyHostField.setText(rs.getString("proxy_host"));
                proxyPortField.setText(rs.getString("proxy_port"));
                proxyProtocolField.setText(rs.getString("proxy_protocol"));
                proxyUsernameField.setText(rs.getString("proxy_username"));
                proxyPasswordField.setText(rs.getString("proxy_password"));
            }

        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Constructor for the SettingsDialog class.
     * @param parent the parent frame
     */
    public SettingsDialog(JFrame parent) {
        // Modal, so setVisible(true) in the caller blocks until this dialog is disposed.
        super(parent, "Settings", true);  // Make it a modal dialog
        setSize(400, 480);
        ((JComponent) getContentPane()).setBorder(new EmptyBorder(10, 10, 10, 10));  // Add padding
        setLayout(new BorderLayout());
        setLocationRelativeTo(parent);  // Set the position relative to the parent frame
        setResizable(false);

        // Init components
        purchaseCodeField = new JTextField();
        secretKeyField = new JTextField();
        hostField = new JTextField();
        portField = new JTextField();
        ngrokTokenField = new JTextField();
        ngrokServerField = new JTextField();
        // Ticked until a row is saved, as the launcher takes a missing autoread as on.
        autoreadCheckBox = new JCheckBox("", true);
        proxyHostField = new JTextField();
        proxyPortField = new JTextField();
        proxyProtocolField = new JTextField();
        proxyUsernameField = new JTextField();
        proxyPasswordField = new JTextField();
        saveButton = new JButton("Save");

        // Create the settings table in the SQLite database
        createSettingsTable();

        // Load settings from the SQLite database
        loadSettings();

        // Main panel for input fields with GridBagLayout
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        // Add labels and fields for Purchase Code and Secret Key
        c.gridy = 0;
        fieldsPanel.add(new JLabel("Purchase Code:"), c);
        c.gridy = 1;
        fieldsPanel.add(new JLabel("Secret Key:"), c);

        // Add optional fields labels
        c.gridy = 2;
        fieldsPanel.add(new JLabel("Host (Optional):"), c);
        c.gridy = 3;
        fieldsPanel.add(new JLabel("Port (Optional):"), c);
        c.gridy = 4;
        fieldsPanel.add(new JLabel("Ngrok Token (Optional):"), c);
        c.gridy = 5;
        fieldsPanel.add(new JLabel("Ngrok Server (Optional):"), c);
        c.gridy = 6;
        fieldsPanel.add(new JLabel("Auto Read:"), c);
        c.gridy = 7;
        fieldsPanel.add(new JLabel("Proxy Host (Optional):"), c);
        c.gridy = 8;
        fieldsPanel.add(new JLabel("Proxy Port (Optional):"), c);
        c.gridy = 9;
        fieldsPanel.add(new JLabel("Proxy Protocol (Optional):"), c);
        c.gridy = 10;
        fieldsPanel.add(new JLabel("Proxy Username (Optional):"), c);
        c.gridy = 11;
        fieldsPanel.add(new JLabel("Proxy Password (Optional):"), c);

        // Add text fields to the right column
        c.anchor = GridBagConstraints.EAST;
        c.gridy = 0;
        fieldsPanel.add(purchaseCodeField, c);
        c.gridy = 1;
        fieldsPanel.add(secretKeyField, c);

        // Add optional fields to the panel
        c.gridy = 2;
        fieldsPanel.add(hostField, c);
        c.gridy = 3;
        fieldsPanel.add(portField, c);
        c.gridy = 4;
        fieldsPanel.add(ngrokTokenField, c);
        c.gridy = 5;
        fieldsPanel.add(ngrokServerField, c);
        c.gridy = 6;
        fieldsPanel.add(autoreadCheckBox, c);
        c.gridy = 7;
        fieldsPanel.add(proxyHostField, c);
        c.gridy = 8;
        fieldsPanel.add(proxyPortField, c);
        c.gridy = 9;
        fieldsPanel.add(proxyProtocolField, c);
        c.gridy = 10;
        fieldsPanel.add(proxyUsernameField, c);
        c.gridy = 11;
        fieldsPanel.add(proxyPasswordField, c);

        // Add fields panel to the dialog
        add(fieldsPanel, BorderLayout.CENTER);

        // Panel for the save button
        JPanel saveButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        saveButtonPanel.add(saveButton);
        add(saveButtonPanel, BorderLayout.SOUTH);

        // Add action listener to the save button
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Save the settings to the SQLite database
                saveSettings();
            }
        });

        // Add component listener to handle moved event
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                // Update the dialog position relative to the parent frame
                setLocationRelativeTo(parent);
            }
        });
    }

}
