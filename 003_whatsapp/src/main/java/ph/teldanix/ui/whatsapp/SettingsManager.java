/*
 * Reads the settings row with id 1 from the local SQLite file and returns six of its columns in a
 * map keyed by column name, which the launcher uses to build its command. Each call opens and
 * closes its own connection.
 */
package ph.teldanix.ui.whatsapp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class SettingsManager {

    /**
     * Throws the driver's SQLException on failure, the same as SettingsDialog.connect, so
     * loadSettings prints it and returns its empty map.
     */
    private Connection connect() throws SQLException {
        // The relative path is resolved against the process's working directory.
        return DriverManager.getConnection("jdbc:sqlite:resources/local.db");
    }

    public HashMap<String, String> loadSettings() {
        HashMap<String, String> settingsMap = new HashMap<>();
        String sql = "SELECT purchase_code, secret, host, port, ngrok_token, ngrok_server FROM settings WHERE id = 1";

        try (Connection conn = connect();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {

            // With no row for id 1 the map stays empty. A NULL column is stored as a null value,
            // so get returns null in both cases.
            if (rs.next()) {
                settingsMap.put("purchase_code", rs.getString("purchase_code"));
                settingsMap.put("secret", rs.getString("secret"));
                settingsMap.put("host", rs.getString("host"));
                settingsMap.put("port", rs.getString("port"));
                settingsMap.put("ngrok_token", rs.getString("ngrok_token"));
                settingsMap.put("ngrok_server", rs.getString("ngrok_server"));
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

        return settingsMap;
    }
}
