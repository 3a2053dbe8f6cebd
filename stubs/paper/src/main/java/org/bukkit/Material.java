// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package org.bukkit;

/** The items the console's craft lines use; the stand-in has no other. */
public enum Material {
    AIR, MACE, HEAVY_CORE, BREEZE_ROD, STICK, DIAMOND
}
