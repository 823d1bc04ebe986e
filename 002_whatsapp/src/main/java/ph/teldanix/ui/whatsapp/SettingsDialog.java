/*
 * A modal dialog edits the one stored settings row in a local SQLite file. The constructor creates
 * the five text fields, makes sure the table exists, and fills the fields from row id 1. Only then
 * does it lay out labels and fields in a two-column grid above a Save button. Save writes every
 * field's text back to row id 1 and closes the dialog. Each database step opens its own connection
 * through connect, and try-with-resources closes it.
 */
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class SettingsDialog extends JDialog {
    /**
     * Each field maps to one column of the settings table. loadSettings writes into them and
     * saveSettings reads from them.
     */
    private JTextField purchaseCodeField, hostField, portField, ngrokTokenField, ngrokServerField;
    private JButton saveButton;

    /**
     * Throws the driver's SQLException if the connection fails, so the callers' SQLException
     * handlers print it and the dialog still opens.
     */
    private Connection connect() throws SQLException {
        // The relative path is resolved against the process working directory. SettingsManager
        // uses the same path, so both read and write one file only when started from the same
        // directory.
        String url = "jdbc:sqlite:resources/whatsapp.db";
        return DriverManager.getConnection(url);
    }
    
    private void createSettingsTable() {
        // IF NOT EXISTS lets this statement run on every dialog open. It only creates the table on
        // a fresh file. All columns are TEXT, so the port is kept as text too.
        String sql = "CREATE TABLE IF NOT EXISTS settings (\n"
                + " id INTEGER PRIMARY KEY,\n"
                + " purchase_code TEXT,\n"
                + " host TEXT,\n"
                + " port TEXT,\n"
                + " ngrok_token TEXT,\n"
                + " ngrok_server TEXT\n"
                + ");";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    private void saveSettings() {
        // The fixed id 1 keeps the table to at most one settings row. INSERT OR REPLACE rewrites
        // the whole row, so an empty field is stored as an empty string. The main window then
        // reads an empty host or port as its default.
        String sql = "INSERT OR REPLACE INTO settings (id, purchase_code, host, port, ngrok_token, ngrok_server) VALUES (1, ?, ?, ?, ?, ?)";
        try (Connection conn = connect();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // Parameter indexes follow the column list after id: 1 is purchase_code and 5 is
            // ngrok_server.
            pstmt.setString(1, purchaseCodeField.getText());
            pstmt.setString(2, hostField.getText());
            pstmt.setString(3, portField.getText());
            pstmt.setString(4, ngrokTokenField.getText());
            pstmt.setString(5, ngrokServerField.getText());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            // A failed write keeps the dialog open with the user's input, and says so.
            JOptionPane.showMessageDialog(this, "Failed to save settings:\n" + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Reached only when the write succeeded; the catch block returns before this.
        dispose(); // Close the dialog after saving
    }

    private void loadSettings() {
        String sql = "SELECT purchase_code, host, port, ngrok_token, ngrok_server FROM settings WHERE id = 1";
        try (Connection conn = connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            // With no row yet, as on first run, the fields stay empty.
            if (rs.next()) {
                purchaseCodeField.setText(rs.getString("purchase_code"));
                hostField.setText(rs.getString("host"));
                portField.setText(rs.getString("port"));
                ngrokTokenField.setText(rs.getString("ngrok_token"));
                ngrokServerField.setText(rs.getString("ngrok_server"));
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }
    
    public SettingsDialog(JFrame parent) {
        // The true flag makes the dialog modal, so the caller's setVisible blocks until dispose.
        super(parent, "Settings", true);
        setSize(400, 300);
        ((JComponent) getContentPane()).setBorder(new EmptyBorder(10, 10, 10, 10));
        setLayout(new BorderLayout());
        // Size is set before centering, so the 400 by 300 box is centered on the parent.
        setLocationRelativeTo(parent);
        setResizable(false);

        purchaseCodeField = new JTextField();
        hostField = new JTextField();
        portField = new JTextField();
        ngrokTokenField = new JTextField();
        ngrokServerField = new JTextField();
        saveButton = new JButton("Save");

        // This must come after the fields are built, because loadSettings writes into them. The
        // table is created first so the SELECT finds it on a fresh file.
        createSettingsTable();
        loadSettings();
        
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        // gridx stays at its default RELATIVE. Labels added first take the first column of rows 0
        // to 4, and each field added later goes after the label in its row. weightx lets both
        // columns share extra width.
        c.weightx = 1.0;

        c.gridy = 0;
        fieldsPanel.add(new JLabel("Purchase Code:"), c);
        c.gridy = 1;
        fieldsPanel.add(new JLabel("Host (Optional):"), c);
        c.gridy = 2;
        fieldsPanel.add(new JLabel("Port (Optional):"), c);
        c.gridy = 3;
        fieldsPanel.add(new JLabel("Ngrok Token (Optional):"), c);
        c.gridy = 4;
        fieldsPanel.add(new JLabel("Ngrok Server (Optional):"), c);

        c.anchor = GridBagConstraints.EAST;
        c.gridy = 0;
        fieldsPanel.add(purchaseCodeField, c);
        c.gridy = 1;
        fieldsPanel.add(hostField, c);
        c.gridy = 2;
        fieldsPanel.add(portField, c);
        c.gridy = 3;
        fieldsPanel.add(ngrokTokenField, c);
        c.gridy = 4;
        fieldsPanel.add(ngrokServerField, c);

        add(fieldsPanel, BorderLayout.CENTER);
        
        JPanel saveButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        saveButtonPanel.add(saveButton);
        add(saveButtonPanel, BorderLayout.SOUTH);
        
        // The database write runs on the event thread inside the click handler.
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        });
        
        // Any move re-centers the dialog on its parent, so it stays over the parent window.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                setLocationRelativeTo(parent);
            }
        });
    }
}
