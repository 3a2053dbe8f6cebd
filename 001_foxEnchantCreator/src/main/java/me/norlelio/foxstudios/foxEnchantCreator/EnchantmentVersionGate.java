package me.norlelio.foxstudios.foxEnchantCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows which vanilla enchantment ids (lowercase, no namespace) exist on the server's Minecraft
 * version. FoxEnchantBootstrap calls init before it asks for the list.
 */
public final class EnchantmentVersionGate {

    /** Every vanilla enchantment of 1.21. */
    private static final List<String> BASE_1_21 = List.of(
            "aqua_affinity", "bane_of_arthropods", "binding_curse", "blast_protection", "breach",
            "channeling", "density", "depth_strider", "efficiency", "feather_falling", "fire_aspect",
            "fire_protection", "flame", "fortune", "frost_walker", "impaling", "infinity", "knockback",
            "looting", "loyalty", "luck_of_the_sea", "lure", "mending", "multishot", "piercing", "power",
            "projectile_protection", "protection", "punch", "quick_charge", "respiration", "riptide",
            "sharpness", "silk_touch", "smite", "soul_speed", "sweeping_edge", "swift_sneak", "thorns",
            "unbreaking", "vanishing_curse", "wind_burst"
    );

    private static List<String> available = BASE_1_21;

    private EnchantmentVersionGate() {
    }

    /** Picks the ids of the given Minecraft version, such as "1.21.11". */
    public static void init(String minecraftVersion) {
        List<String> ids = new ArrayList<>(BASE_1_21);
        if (isAtLeast(minecraftVersion, "1.21.11")) ids.add("lunge");
        available = List.copyOf(ids);
    }

    /** The vanilla enchantment ids of the version given to init, in a fixed order. */
    public static List<String> getAvailableEnchantments() {
        return available;
    }

    /**
     * Compares part by part as numbers, so 26.1 is newer than 1.21.11 and 1.21 equals 1.21.0. A
     * version that is not dot-separated numbers counts as the newest.
     */
    private static boolean isAtLeast(String version, String minimum) {
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) return true;
        String[] have = version.split("\\.");
        String[] need = minimum.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int a = i < have.length ? Integer.parseInt(have[i]) : 0;
            int b = i < need.length ? Integer.parseInt(need[i]) : 0;
            if (a != b) return a > b;
        }
        return true;
    }
}
