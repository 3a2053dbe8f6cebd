// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package org.bukkit.event;

public abstract class Event {
}
