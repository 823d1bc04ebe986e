/*
 * Reads the settings row with id 1 from a SQLite file database and returns its columns as a string
 * map. Each loadSettings call opens a new connection through connect, runs one query, and
 * try-with-resources closes the result set, statement and connection. A missing row or any SQL
 * error yields an empty map.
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
     * Throws the driver's SQLException when the connection cannot be opened, so loadSettings
     * prints it and returns its empty map.
     */
    private Connection connect() throws SQLException {
        // The database path is relative, so it resolves against the process working directory.
        String url = "jdbc:sqlite:resources/local.db";
        return DriverManager.getConnection(url);
    }

    public HashMap<String, String> loadSettings() {
        HashMap<String, String> settingsMap = new HashMap<>();
        String sql = "SELECT purchase_code, secret, host, port, ngrok_token, ngrok_server, autoread, proxy_host, proxy_port, proxy_protocol, proxy_username, proxy_password FROM settings WHERE id = 1";

        try (Connection conn = connect();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {

            // Only the first matching row is read; with no row the map stays empty, so callers
            // must handle absent keys.
            if (rs.next()) {
                // A NULL text column is stored as an empty string, so callers never see null
                // values.
                settingsMap.put("purchase_code", rs.getString("purchase_code") != null ? rs.getString("purchase_code") : "");
                settingsMap.put("secret", rs.getString("secret") != null ? rs.getString("secret") : "");
                settingsMap.put("host", rs.getString("host") != null ? rs.getString("host") : "");
                settingsMap.put("port", rs.getString("port") != null ? rs.getString("port") : "");
                settingsMap.put("ngrok_token", rs.getString("ngrok_token") != null ? rs.getString("ngrok_token") : "");
                settingsMap.put("ngrok_server", rs.getString("ngrok_server") != null ? rs.getString("ngrok_server") : "");
                // getInt returns 0 for SQL NULL, so a NULL autoread becomes "0", while a stored 1
                // becomes "1".
                settingsMap.put("autoread", String.valueOf(rs.getInt("autoread")));
                settingsMap.put("proxy_host", rs.getString("proxy_host") != null ? rs.getString("proxy_host") : "");
                settingsMap.put("proxy_port", rs.getString("proxy_port") != null ? rs.getString("proxy_port") : "");
                // Unlike the other columns, a NULL proxy_protocol falls back to "socks5" rather
                // than an empty string.
                settingsMap.put("proxy_protocol", rs.getString("proxy_protocol") != null ? rs.getString("proxy_protocol") : "socks5");
                settingsMap.put("proxy_username", rs.getString("proxy_username") != null ? rs.getString("proxy_username") : "");
                settingsMap.put("proxy_password", rs.getString("proxy_password") != null ? rs.getString("proxy_password") : "");
            }
        } catch (SQLException e) {
            // Only the message is printed, so a caller cannot tell a failed query from an absent
            // row.
            System.out.println(e.getMessage());
        }
        return settingsMap;
    }
}
