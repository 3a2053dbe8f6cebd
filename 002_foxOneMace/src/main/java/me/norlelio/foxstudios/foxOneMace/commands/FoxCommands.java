/*
 * Handles the /foxonemace command. It first checks a base permission, then picks a subcommand from
 * the first argument: one builds a fresh config from config.yml, and the other resets the stored
 * crafted-mace counter. Each subcommand checks its own permission as well. Every reply goes
 * through one helper that adds a colored prefix and parses MiniMessage tags.
 */
package me.norlelio.foxstudios.foxOneMace.commands;

import java.io.IOException;
import java.nio.file.Path;

import me.norlelio.foxstudios.foxOneMace.Config.ConfigData;
import me.norlelio.foxstudios.foxOneMace.FoxOneMace;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class FoxCommands implements CommandExecutor {

    private final FoxOneMace plugin;
    /**
     * One parser instance is reused for every reply this executor sends.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();

    public FoxCommands(FoxOneMace plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Check if user has permission
        if (!sender.hasPermission("foxonemace.use")) {
            sendMessage(sender, "<#FF5555>You don't have permission to use FoxOneMace commands!");
            // Every path returns true, so Bukkit never falls back to printing the command's
            // registered usage text.
            return true;
        }

        if (args.length == 0) {
            sendMessage(sender, "<#ACACAC>Usage: /foxonemace <reload|reset>");
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so "RELOAD" matches the reload case.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                if (!sender.hasPermission("foxonemace.reload")) {
                    sendMessage(sender, "<#FF5555>You don't have permission to reload!");
                    return true;
                }

                try {
                    Path configPath = plugin.getDataFolder().toPath().resolve("config.yml");
                    // The new ConfigData replaces the held one only after its constructor
                    // finishes. If it throws IOException, the previous configuration stays in use.
                    plugin.setConfigData(new ConfigData(configPath));
                    sendMessage(sender, "<#ACACAC>Configuration reloaded!");
                } catch (IOException e) {
                    sendMessage(sender, "<#FF5555>Failed to reload configuration: " + e.getMessage());
                    FoxOneMace.log("<#FF4242>Failed to reload configuration: " + e.getMessage());
                }
            }

            case "reset" -> {
                if (!sender.hasPermission("foxonemace.reset")) {
                    sendMessage(sender, "<#FF5555>You don't have permission to reset!");
                    return true;
                }

                try {
                    // This clears only the counter kept by the data manager. An IOException is
                    // reported both to the sender and to the console log.
                    plugin.getDataManager().resetCraftedMaces();
                    sendMessage(sender, "<#ACACAC>Crafted maces count has been reset!");
                    sendMessage(sender, "<#ACACAC>It won't remove items from players, only resets the counter.");
                } catch (IOException e) {
                    sendMessage(sender, "<#FF5555>Failed to reset crafted maces: " + e.getMessage());
                    FoxOneMace.log("<#FF4242>Failed to reset crafted maces: " + e.getMessage());
                }
            }

            // Any unrecognised first argument gets the same usage hint as an empty command.
            default -> {
                sendMessage(sender, "<#ACACAC>Usage: /foxonemace <reload|reset>");
            }
        }

        return true;
    }

    private void sendMessage(CommandSender sender, String text) {
        // The prefix and the text are parsed as one string, so color tags in the text apply after
        // the prefix's own colors.
        Component comp = mm.deserialize("<#797979>| <#FB702D>Fox<#AAD2D6>OneMace <#797979>| " + text);
        sender.sendMessage(comp);
    }
}
