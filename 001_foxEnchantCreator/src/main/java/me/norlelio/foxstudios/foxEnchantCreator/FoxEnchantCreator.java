package me.norlelio.foxstudios.foxEnchantCreator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. On disable it removes the FEC datapack from the first loaded world, so the
 * datapack does not stay in the world after the plugin is gone.
 */
public final class FoxEnchantCreator extends JavaPlugin {

    /**
     * Runs when the plugin is enabled.
     * Sends startup messages to console and checks for updates.
     */
    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder only when no file exists there, so
        // edits made by server owners survive restarts.
        saveDefaultConfig();
        // Send a colorful startup message
        Bukkit.getConsoleSender().sendMessage(
                Component.text("[", TextColor.color(128, 130, 121))
                        .append(Component.text("Fox", TextColor.color(255, 57, 2)))
                        .append(Component.text("Enchant", TextColor.color(92, 12, 199)))
                        .append(Component.text("Creator", TextColor.color(53, 158, 199)))
                        .append(Component.text("] ", TextColor.color(128, 130, 121)))
                        .append(Component.text("Plugin Enabled Successfully", TextColor.color(82, 255, 138)))
        );

        // Check for updates using the UpdateChecker class
        UpdateChecker updateChecker = new UpdateChecker(getPluginMeta().getVersion());
        // Blocks onEnable until the request finishes or times out. No Exception escapes this call,
        // so enabling continues even when the check fails.
        updateChecker.checkForUpdate();

        // Send a message about the developer's Discord server
        Bukkit.getConsoleSender().sendMessage(
                Component.text("[", TextColor.color(128, 130, 121))
                        .append(Component.text("Fox", TextColor.color(255, 57, 2)))
                        .append(Component.text("Enchant", TextColor.color(92, 12, 199)))
                        .append(Component.text("Creator", TextColor.color(53, 158, 199)))
                        .append(Component.text("] ", TextColor.color(128, 130, 121)))
                        .append(Component.text("Join our discord server: https://discord.gg/example", TextColor.color(0, 246, 255)))
        );
        int pluginId = 26142;
        Metrics metrics = new Metrics(this, pluginId);
    }

    /**
     * Runs when the plugin is disabled.
     * Sends shutdown message and deletes the FEC datapack folder from the overworld.
     */
    @Override
    public void onDisable() {
        // Send a colorful shutdown message
        Bukkit.getConsoleSender().sendMessage(
                Component.text("[", TextColor.color(128, 130, 121))
                        .append(Component.text("Fox", TextColor.color(255, 57, 2)))
                        .append(Component.text("Enchant", TextColor.color(92, 12, 199)))
                        .append(Component.text("Creator", TextColor.color(53, 158, 199)))
                        .append(Component.text("] ", TextColor.color(128, 130, 121)))
                        .append(Component.text("Plugin Disabled Successfully", TextColor.color(255, 105, 102)))
        );

        // Get the main world (overworld) - index 0 is usually the overworld
        String worldName = Bukkit.getWorlds().get(0).getName();
        // get(0) throws if no world is loaded. The path is relative to the world container, e.g.
        // world/datapacks/FEC.
        File fecFolder = new File(Bukkit.getWorldContainer(), worldName + "/datapacks/FEC");

        // If the FEC datapack folder exists, delete it and log the result
        if (fecFolder.exists()) {
            try {
                // Reverse order visits the deepest paths first, so each file is removed before its
                // directory. A directory that still holds entries would not be deleted.
                Files.walk(fecFolder.toPath())
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
                getLogger().info("FEC datapack folder deleted.");
            } catch (IOException e) {
                getLogger().severe("Failed to delete FEC folder: " + e.getMessage());
            }
        }
    }
}
