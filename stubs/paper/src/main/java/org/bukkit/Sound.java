// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package org.bukkit;

/** A few sounds by their constant names; the stand-in plays none, it prints them. */
public enum Sound {
    BLOCK_ANVIL_USE, ENTITY_PLAYER_LEVELUP, UI_TOAST_CHALLENGE_COMPLETE
}
