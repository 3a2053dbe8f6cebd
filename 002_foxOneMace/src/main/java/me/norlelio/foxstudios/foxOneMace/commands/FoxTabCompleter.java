package me.norlelio.foxstudios.foxOneMace.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Completes the first argument of /foxonemace with the subcommands the sender may run: foxonemace.use
 * plus that subcommand's own permission, as FoxCommands checks them.
 */
public class FoxTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length != 1 || !sender.hasPermission("foxonemace.use")) return completions;

        for (String sub : List.of("reload", "reset")) {
            if (sub.startsWith(args[0].toLowerCase()) && sender.hasPermission("foxonemace." + sub)) {
                completions.add(sub);
            }
        }
        return completions;
    }
}
