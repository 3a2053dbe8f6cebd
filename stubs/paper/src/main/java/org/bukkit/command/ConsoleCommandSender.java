// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
