/*
 * Fetches the project's version list from the Modrinth API with an HTTP GET, reads the whole body
 * into one string, and pulls out the first "version_number" value with a regular expression
 * instead of a JSON parser. That value is compared by exact string equality with the version given
 * to the constructor, and a prefixed console message reports the outcome. Any exception, including
 * timeouts and error responses, is caught and turned into a fallback message. The request runs on
 * the calling thread, so the caller waits until it finishes or times out.
 */
package me.norlelio.foxstudios.foxEnchantCreator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;

/**
 * Checks for plugin updates by querying the Modrinth API
 * and comparing the latest version with the current version.
 */
public class UpdateChecker {
    /**
     * Version string supplied by the caller, compared verbatim, so "1.0" and "v1.0" count as
     * different versions.
     */
    private final String currentVersion;

    /**
     * @param currentVersion the current version of the plugin
     */
    public UpdateChecker(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    /**
     * Contacts the Modrinth API, extracts the latest version number,
     * and sends messages to the console depending on whether an update is available.
     */
    public void checkForUpdate() {
        // Every step is inside this try so that a network or parsing failure only produces console
        // output and never propagates to the caller.
        try {
            URL url = new URI("https://api.modrinth.com/v2/project/foxenchantcreator/version").toURL();
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // Connect and read are each bounded at 5000 ms, so a stalled server ends the check
            // through the catch block instead of blocking indefinitely.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);

            // Read response from the API
            StringBuilder response = new StringBuilder();
            // HttpURLConnection throws from getInputStream on error status codes, which sends
            // those cases to the catch block; try-with-resources closes the reader either way.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String inputLine;
                // Lines are joined without separators, which the pattern tolerates because it only
                // needs the key and its quoted value.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

            String json = response.toString();

            // Stays null unless the pattern matches, and that choice selects the first message
            // branch below.
            String latestVersion = null;

            // Use regex to extract the "version_number" value from the JSON response
            Pattern p = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
            // find() keeps only the first match, e.g. in
            // [{"version_number":"2.1"},{"version_number":"2.0"}] the result is "2.1", so the
            // order of the API's list decides which entry counts as latest.
            Matcher m = p.matcher(json);
            if (m.find()) {
                latestVersion = m.group(1);
            }

            // If for some reason the version could not be found
            if (latestVersion == null) {
                Bukkit.getConsoleSender().sendMessage(
                        Component.text("[", TextColor.color(128, 130, 121))
                                .append(Component.text("Fox", TextColor.color(255, 57, 2)))
                                .append(Component.text("Enchant", TextColor.color(92, 12, 199)))
                                .append(Component.text("Creator", TextColor.color(53, 158, 199)))
                                .append(Component.text("] ", TextColor.color(128, 130, 121)))
                                .append(Component.text("Could not find the latest version ¯\\_(ツ)_/¯", TextColor.color(255, 0, 1)))
                );
                // Returning here means equals is never called on a null latest version.
                return;
            }

            // Compare versions
            if (!latestVersion.equals(currentVersion)) {
                // A plain string comparison, so the notice appears whenever the two strings
                // differ, in either direction.
                Bukkit.getConsoleSender().sendMessage(
                        Component.text("[", TextColor.color(128, 130, 121))
                                .append(Component.text("Fox", TextColor.color(255, 57, 2)))
                                .append(Component.text("Enchant", TextColor.color(92, 12, 199)))
                                .append(Component.text("Creator", TextColor.color(53, 158, 199)))
                                .append(Component.text("] ", TextColor.color(128, 130, 121)))
                                .append(Component.text("Update Available! Current Version: ", TextColor.color(255, 0, 10)))
                                .append(Component.text(currentVersion, TextColor.color(63, 209, 255)))
                                .append(Component.text(" Latest Version: " + latestVersion, TextColor.color(255, 26, 28)))
                );
                // A download link is sent only together with the update notice.
                Bukkit.getConsoleSender().sendMessage(
                        Component.text("[", TextColor.color(128, 130, 121))
                                .append(Component.text("Fox", TextColor.color(255, 57, 2)))
                                .append(Component.text("Enchant", TextColor.color(92, 12, 199)))
                                .append(Component.text("Creator", TextColor.color(53, 158, 199)))
                                .append(Component.text("] ", TextColor.color(128, 130, 121)))
                                .append(Component.text("Download at https://modrinth.com/plugin/foxenchantcreator/versions", TextColor.color(255, 185, 4)))
                );
            } else {
                Bukkit.getConsoleSender().sendMessage(
                        Component.text("[", TextColor.color(128, 130, 121))
                                .append(Component.text("Fox", TextColor.color(255, 57, 2)))
                                .append(Component.text("Enchant", TextColor.color(92, 12, 199)))
                                .append(Component.text("Creator", TextColor.color(53, 158, 199)))
                                .append(Component.text("] ", TextColor.color(128, 130, 121)))
                                .append(Component.text("You are using the latest version", TextColor.color(255, 185, 4)))
                );
            }
        } catch (Exception e) {
            // Could not check for updates
            e.printStackTrace();
            // Reached for URI errors, connection or timeout failures and error responses, after
            // the stack trace has gone to standard error.
            Bukkit.getConsoleSender().sendMessage(
                    Component.text("[", TextColor.color(128, 130, 121))
                            .append(Component.text("Fox", TextColor.color(255, 57, 2)))
                            .append(Component.text("Enchant", TextColor.color(92, 12, 199)))
                            .append(Component.text("Creator", TextColor.color(53, 158, 199)))
                            .append(Component.text("] ", TextColor.color(128, 130, 121)))
                            .append(Component.text("Could not check for updates ¯\\_(ツ)_/¯", TextColor.color(255, 0, 1)))
            );
        }
    }
}
