package me.norlelio.foxstudios.foxOneMace;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks for plugin updates by querying the Modrinth API
 * and comparing the latest version with the current version.
 */
public class UpdateChecker {
    /**
     * Compared verbatim with the published version string, so formatting must match exactly.
     */
    private final String currentVersion;

    /**
     * @param currentVersion the current version of the plugin
     */
    public UpdateChecker(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    /**
     * Reads the first version_number that the API lists and reports through FoxOneMace.log. No
     * Exception leaves this method.
     */
    public void checkForUpdate() {
        try {
            URL url = new URI("https://api.modrinth.com/v2/project/foxonemace/version").toURL();
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);

            StringBuilder response = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

            Matcher m = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"").matcher(response);
            if (!m.find()) {
                FoxOneMace.log("<#FF0001>Could not find the latest version ¯\\\\_(ツ)_/¯");
                return;
            }
            String latestVersion = m.group(1);

            if (!latestVersion.equals(currentVersion)) {
                FoxOneMace.log("<#FF000A>Update Available! Current Version: <#3FD1FF>" + currentVersion
                        + "<#FF1A1C> Latest Version: " + latestVersion);
                FoxOneMace.log("<#FFB904>Download at https://modrinth.com/plugin/foxonemace/versions");
            } else {
                FoxOneMace.log("<#FFB904>You are using the latest version");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FoxOneMace.log("<#FF0001>Could not check for updates ¯\\\\_(ツ)_/¯");
        }
    }
}
