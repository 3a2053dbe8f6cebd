package me.norlelio.foxstudios.foxEnchantCreator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.ServerBuildInfo;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Paper bootstrapper that generates the FEC datapack under <world>/datapacks/FEC from
 * enchantments.yml and lists.yml. It runs in the bootstrap phase, before the server loads the
 * world's datapacks.
 */
public class FoxEnchantBootstrap implements PluginBootstrap {

    private static final String PLUGIN_NAME = "FoxEnchantCreator";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Vanilla enchantment ids that are sorted into the treasure tag. */
    private static final Set<String> TREASURE_VANILLA_IDS = Set.of(
            "mending", "frost_walker", "binding_curse", "vanishing_curse",
            "soul_speed", "swift_sneak", "wind_burst"
    );

    /**
     * Steps run in a fixed order: migrate and load the YAML files, wipe and recreate the FEC
     * datapack folder, then write pack.mcmeta, the enchantment JSONs and the tags. Any failure to
     * create a folder returns early, and no datapack content is written after it.
     */
    @Override
    public void bootstrap(BootstrapContext context) {
        var log = context.getLogger();   // bootstrap logger available at this early stage

        // ─── 0) Make sure our plugin data folder exists ───────────────────────────────
        File pluginData = new File("plugins", PLUGIN_NAME);
        if (!pluginData.exists() && !pluginData.mkdirs()) {
            log.error("Could not create plugin data folder: " + pluginData);
            return;
        }

        // ─── 1) Prepare config.yml, enchantments.yml & lists.yml on disk ──────────────
        //
        // config.yml         -> plugin settings.
        // enchantments.yml   -> the per-enchantment definitions.
        // lists.yml          -> reusable item-group lists referenced from SupportedItems etc.
        //
        File configFile       = new File(pluginData, "config.yml");
        File enchantmentsFile = new File(pluginData, "enchantments.yml");
        File listsFile        = new File(pluginData, "lists.yml");

        // An old config.yml without a 'config-version' key holds enchantments; move it to
        // enchantments.yml before a fresh config.yml gets written.
        migrateOldConfigIfNeeded(configFile, enchantmentsFile, log);

        copyResourceIfMissing("config.yml", configFile, log);

        copyResourceIfMissing("enchantments.yml", enchantmentsFile, log);

        copyResourceIfMissing("lists.yml", listsFile, log);

        // Migrate the old 'minCost'/'maxCost' to the new format (in enchantments.yml)
        migrateCosts(enchantmentsFile, log);

        // ─── 2) Load up configs, enchantments.yml, and lists.yml ───────────────────────
        FileConfiguration config        = YamlConfiguration.loadConfiguration(configFile);
        FileConfiguration enchantments  = YamlConfiguration.loadConfiguration(enchantmentsFile);
        FileConfiguration listsCfg      = YamlConfiguration.loadConfiguration(listsFile);

        //Check if remove all vanilla enchantments is enabled
        boolean removeAllEnchantments = config.getBoolean("remove-all-enchantments", false);

        // ─── 3) Figure out the "world" we're generating datapack into ─────────────────
        String levelName = getLevelName(log);

        // Place datapack under <worldFolder>/datapacks/FEC/
        File fecRoot = new File(new File(levelName, "datapacks"), "FEC");
        // fecRoot resolves against the working directory, as the level name does.
        if (fecRoot.exists()) {
            try {
                // Note: If the server crashed last time, this folder might have stale data, so it is deleted first.
                Files.walk(fecRoot.toPath())
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
                log.info("Deleted leftover FEC datapack folder from previous crash or improper shutdown.");
            } catch (IOException e) {
                log.error("Failed to delete leftover FEC folder: " + e.getMessage());
                return;
            }
        }
        try {
            Files.createDirectories(fecRoot.toPath());
        } catch (IOException e) {
            log.error("Failed to create FEC folder: " + e.getMessage());
            return;
        }

        // ─── 4) Initialize our EnchantmentVersionGate to filter later‐version enchantments ───
        String mcVersion = ServerBuildInfo.buildInfo().minecraftVersionId();
        // Must run before generateEnchantmentJsons, which asks the gate for the vanilla ids
        // available on this server version.
        EnchantmentVersionGate.init(mcVersion);

        // ─── 5) Write out a basic pack.mcmeta (description + pack_format) ──────────────
        writeBasicPackMeta(fecRoot, log, removeAllEnchantments);

        // ─── 6) Create data/fec/enchantment subfolder ─────────────────────────────────
        File enchDir = fecRoot.toPath()
                .resolve("data")
                .resolve("fec")
                .resolve("enchantment")
                .toFile();
        if (!enchDir.exists() && !enchDir.mkdirs()) {
            log.error("Could not create enchantment folder: " + enchDir);
            return;
        }

        // ─── 7) Create minecraft/enchantment subfolder (for vanilla overrides) ────────
        File vanillaEnchDir = fecRoot.toPath()
                .resolve("data")
                .resolve("minecraft")
                .resolve("enchantment")
                .toFile();
        if (!vanillaEnchDir.exists() && !vanillaEnchDir.mkdirs()) {
            log.error("Could not create minecraft/enchantment folder: " + vanillaEnchDir);
            return;
        }

        // ─── 8) For each enchantment in enchantments.yml, write its JSON ──────────────
        generateEnchantmentJsons(listsCfg, enchantments, enchDir, vanillaEnchDir, log, removeAllEnchantments);

        // These lists are only filled during step 8, so the report has to come after
        // generateEnchantmentJsons.
        if (!skippedRegistrations.isEmpty()) {
            log.warn("=== FoxEnchantCreator: " + skippedRegistrations.size() + " enchantment registration(s) skipped ===");
            for (String s : skippedRegistrations) log.warn(" - " + s);
        }

        if (!skippedRestores.isEmpty()) {
            log.warn("=== FoxEnchantCreator: " + skippedRestores.size() + " vanilla restore(s) skipped ===");
            for (String s : skippedRestores) log.warn(" - " + s);
        } else {
            log.info("All requested vanilla enchantment restores succeeded.");
        }
    }

    /**
     * If an older install still has the enchantment list in 'config.yml', move it to
     * 'enchantments.yml' so the new 'config.yml' doesn't replace their enchantments.
     * Once 'enchantments.yml' exists this returns immediately.
     *
     * The new 'config.yml' (plugin settings) always carries a 'config-version' key; if that
     * key is present, config.yml is left alone.
     */
    private void migrateOldConfigIfNeeded(File configFile, File enchantmentsFile, Logger log) {
        if (enchantmentsFile.exists()) return;   // already split - upgrade already happened
        if (!configFile.exists()) return;        // nothing old to migrate from

        FileConfiguration existing = YamlConfiguration.loadConfiguration(configFile);
        // Only the presence of the key matters; its value is not read.
        if (existing.contains("config-version")) return;  // the new, dedicated plugin config - not an old enchantments file

        try {
            // enchantments.yml is known not to exist here, so the move only renames. If it fails,
            // config.yml stays, and the default enchantments.yml is copied next.
            Files.move(
                    configFile.toPath(),
                    enchantmentsFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
            log.info("Detected an old config.yml (no config-version) - moved your enchantments into enchantments.yml and will generate a fresh config.yml.");
        } catch (IOException e) {
            log.error("Failed to migrate old config.yml into enchantments.yml: " + e.getMessage());
        }
    }

    /**
     * Read <code>level-name</code> from server.properties, or default to "world"
     */
    private String getLevelName(Logger log) {
        File serverProps = new File("server.properties");
        if (!serverProps.exists()) {
            log.warn("server.properties not found in working directory; defaulting to 'world'");
            return "world";
        }
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(serverProps)) {
            props.load(fis);
            String levelName = props.getProperty("level-name", "world");
            // The getProperty default covers a missing key; a blank value is checked separately.
            if (levelName == null || levelName.trim().isEmpty()) {
                log.warn("level-name property is missing or empty in server.properties; defaulting to 'world'");
                return "world";
            }
            return levelName.trim();
        } catch (IOException e) {
            log.error("Failed to read server.properties, defaulting to 'world': " + e.getMessage());
            return "world";
        }
    }

    /**
     * Copies a resource from the JAR into <code>outFile</code>, if <code>outFile</code> doesn't already exist.
     */
    private void copyResourceIfMissing(String resourceName, File outFile, Logger log) {
        // An existing file is never overwritten, so user edits survive restarts; only missing
        // files are restored from the JAR.
        if (outFile.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourceName);
             OutputStream out = new FileOutputStream(outFile)) {
            if (in == null) {
                log.error("Resource not found in JAR: " + resourceName);
                return;
            }
            in.transferTo(out);
        } catch (IOException e) {
            log.error("Failed to copy " + resourceName + ": " + e.getMessage());
        }
    }

    /**
     * Migrate old minCost and maxCost entries to the new format
     */
    private void migrateCosts(File targetFile, Logger log) {
        try {
            List<String> lines = Files.readAllLines(targetFile.toPath());
            List<String> newLines = new ArrayList<>();
            boolean changed = false;
            String currentKey = null;

            for (String line : lines) {
                String trimmed = line.trim();

                // Only an unindented line ending in ':' counts as a top-level enchantment key; it
                // is used just for the log message.
                if (trimmed.endsWith(":") && !line.startsWith(" ")) {
                    currentKey = trimmed.substring(0, trimmed.length() - 1).trim();
                }

                if (trimmed.matches("^minCost:\\s*\\d+$")) {
                    String value = trimmed.replace("minCost:", "").trim();
                    // The replacement always uses two-space indentation under its enchantment key,
                    // whatever the indentation of the original line was.
                    newLines.add("  minCost:");
                    newLines.add("    base: " + value);
                    newLines.add("    perLevel: 0");
                    changed = true;
                    if (currentKey != null) {
                        log.info("Migrated " + currentKey + " to new minCost stuff, idk");
                    }
                }
                else if (trimmed.matches("^maxCost:\\s*\\d+$")) {
                    String value = trimmed.replace("maxCost:", "").trim();
                    newLines.add("  maxCost:");
                    newLines.add("    base: " + value);
                    newLines.add("    perLevel: 0");
                    changed = true;
                    if (currentKey != null) {
                        log.info("Migrated " + currentKey + " to new maxCost stuff, idk");
                    }
                }
                else {
                    newLines.add(line);
                }
            }

            if (changed) {
                Files.write(targetFile.toPath(), newLines);
                log.info("Migrated enchantments.yml, that took a bit to create it.");
            } else {
                log.info("No cost migration needed.");
            }
        } catch (IOException e) {
            log.error("Uh oh! Failed to migrate enchantments.yml, don't ping Fennel for that, ping Juniper or Sable instead... PLEASE: " + e.getMessage());
        }
    }

    /**
     * Iterate through the top‐level keys in enchantments.yml. Each key is either:
     * <ul>
     *   <li>a plain string “foo”,<br>
     *       → implies namespace “fec”,<br>
     *       → writes <code>data/fec/enchantment/foo.json</code></li>
     *   <li>or “minecraft:bar”,<br>
     *       → keeps namespace “minecraft”,<br>
     *       → writes <code>data/minecraft/enchantment/bar.json</code> (a vanilla override)</li>
     * </ul>
     *
     * Under each enchantment key, we expect these sub‐keys:
     * <ul>
     *   <li>Name: A nice display name (used as fallback for custom desc)</li>
     *   <li>Color: A hex color for the description (e.g. &#FF0000)</li>
     *   <li>SupportedItems: comma‐delimited list of items/groups</li>
     *   <li>PrimaryItems (or Primary_Items): comma‐delimited list of items/groups</li>
     *   <li>Ignore: comma‐delimited list of enchantment ids</li>
     *   <li>Weight, anvilCost, maxLevel, minCost, maxCost: other numeric fields</li>
     * </ul>
     *
     * After writing all the overrides, we compare the "custom keys" (the "foo" names with no prefix)
     * to the files listed in <code>enchantmentFolder</code>. If a JSON exists that's not in the config, delete it.
     * The same applies to <code>vanillaFolder</code> for vanilla overrides.
     */
    private void generateEnchantmentJsons(
            FileConfiguration listsCfg,
            FileConfiguration enchantments,
            File enchantmentFolder,    // for custom enchantments: "data/fec/enchantment/"
            File vanillaFolder,        // for vanilla overrides: "data/minecraft/enchantment/"
            Logger log,
            boolean removeAllEnchantments
    ) {
        // Snapshot all top-level keys (e.g. "foo", "minecraft:bar")
        Set<String> keys = enchantments.getKeys(false);

        // Pre-parse all list groups like "%WEAPONS%"
        Map<String, List<String>> groups = parseLists(listsCfg);

        // ── First pass: build the set of IDs that 'Ignore' (exclusive_set) may reference:
        //    "fec:<key>" for every custom enchantment in this file, and "minecraft:<id>" for
        //    the vanilla enchantments that will exist. Built upfront so the key order in the
        //    file doesn't matter. With remove-all-enchantments on, only declared vanilla keys
        //    with a bundled template count; otherwise every version-gated vanilla id does. ──
        Set<String> customKeyCandidates = new HashSet<>();
        Set<String> declaredVanillaCandidates = new HashSet<>();
        for (String key : keys) {
            if (key.toLowerCase(Locale.ROOT).startsWith("minecraft:")) {
                String id = key.substring(key.indexOf(':') + 1).toLowerCase(Locale.ROOT);
                if (vanillaTemplateExists(id)) {
                    declaredVanillaCandidates.add(id);
                }
            } else {
                // Custom keys are lowercased here and in idFor, so an Ignore reference matches
                // whatever case the key uses.
                customKeyCandidates.add(key.toLowerCase(Locale.ROOT));
            }
        }

        Set<String> knownGoodIds = new HashSet<>();
        for (String ck : customKeyCandidates) {
            knownGoodIds.add("fec:" + ck);
        }
        // With remove-all-enchantments on, pack.mcmeta blocks the vanilla enchantment folder, so
        // only declared minecraft:* keys with a bundled template will exist. Otherwise every id
        // the version gate reports is present.
        if (removeAllEnchantments) {
            for (String id : declaredVanillaCandidates) {
                knownGoodIds.add("minecraft:" + id);
            }
        } else {
            for (String id : EnchantmentVersionGate.getAvailableEnchantments()) {
                knownGoodIds.add("minecraft:" + id.toLowerCase(Locale.ROOT));
            }
        }
        // A key that the checks below will skip gets no file, so it is taken out again, until no
        // more fall out: one skip can make an Ignore elsewhere point at nothing. A vanilla key
        // stays with remove-all-enchantments off, as the game still has that enchantment.
        boolean dropped = true;
        while (dropped) {
            dropped = false;
            for (String key : keys) {
                boolean isVanilla = key.toLowerCase(Locale.ROOT).startsWith("minecraft:");
                if ((isVanilla && !removeAllEnchantments) || !knownGoodIds.contains(idFor(key))) continue;
                if (!validateExclusiveSet(key, resolveExclusiveSet(enchantments.getString(key + ".Ignore", "")), knownGoodIds, NOPLogger.NOP_LOGGER)
                        || (!isVanilla && !validatePrimaryItems(key, enchantments.getString(key + ".SupportedItems", ""),
                                getAliasedString(enchantments, key, "PrimaryItems", "Primary_Items"), groups, NOPLogger.NOP_LOGGER))) {
                    knownGoodIds.remove(idFor(key));
                    dropped = true;
                }
            }
        }

        // We'll record exactly which top‐level keys we write out, so we can delete any leftover JSON:
        Set<String> customKeys = new HashSet<>();   // e.g. ["foo", "cool_spell"]
        Set<String> vanillaIds  = new HashSet<>();   // e.g. ["flame", "sharpness"]

        // Each key is validated before anything is written for it. A key failing either check gets
        // no file and is absent from every tag.
        for (String key : keys) {
            boolean isVanilla = key.toLowerCase(Locale.ROOT).startsWith("minecraft:");

            // Fail‐safe: if 'Ignore' references anything that won't resolve to a known
            // enchantment, its exclusive_set would contain a broken reference, so the
            // enchantment is skipped. Uses the same resolveExclusiveSet logic the generator
            // uses so what we validate is exactly what would be written.
            String rawIgnore = enchantments.getString(key + ".Ignore", "");
            List<String> exclusiveSet = resolveExclusiveSet(rawIgnore);
            // Ignore entries without a namespace default to minecraft:, so a custom enchantment
            // must be referenced as "fec:<key>". Example: "sharpness, fec:zap" resolves to
            // minecraft:sharpness and fec:zap, while a bare "zap" would look for minecraft:zap and
            // fail.
            if (!validateExclusiveSet(key, exclusiveSet, knownGoodIds, log)) {
                skippedRegistrations.add(key + " (Ignore references a nonexistent enchantment)");
                continue;
            }

            // Fail‐safe: primary_items must be a subset of supported_items - if
            // PrimaryItems is set but SupportedItems is missing/blank, or if any item in
            // PrimaryItems isn't also present in SupportedItems (comparing the resolved
            // item lists after group expansion), skip writing this enchantment.
            // Vanilla overrides are not checked here.
            if (!isVanilla) {
                String rawItems   = enchantments.getString(key + ".SupportedItems", "");
                String rawPrimary = getAliasedString(enchantments, key, "PrimaryItems", "Primary_Items");
                if (!validatePrimaryItems(key, rawItems, rawPrimary, groups, log)) {
                    skippedRegistrations.add(key + " (PrimaryItems contains items outside SupportedItems)");
                    continue;
                }
            }

            if (isVanilla) {
                // ─── “minecraft:something” → vanilla enchantment override ───
                String id = key.substring(key.indexOf(':') + 1).toLowerCase(Locale.ROOT);
                // The id is recorded before the override is attempted, so it may name a file that
                // was never written. confirmedVanillaIds below reads the folder back to get the
                // ids that really exist.
                vanillaIds.add(id);
                generateVanillaOverride(
                        enchantments,
                        key, id,
                        groups,
                        vanillaFolder,
                        log
                );
            } else {
                // ─── “foo” (or “foo:bar” w/o minecraft prefix) → custom enchantment ───
                customKeys.add(key.toLowerCase(Locale.ROOT));
                // The key is recorded lowercased, matching the file name written here and the id
                // in the tags, so the cleanup below compares like with like. A failed write is
                // only logged, and the key still counts as generated.
                generateCustomEnchantmentJson(
                        enchantments,
                        key,
                        groups,
                        enchantmentFolder,
                        log
                );
            }
        }

        //Loop through current enchantment folder and remove all old json files
        File[] oldCustom = enchantmentFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (oldCustom != null) {
            for (File f : oldCustom) {
                // Only ".json" files in this folder are considered. A file whose name matches no
                // current key is deleted; the others were just rewritten and are kept.
                String base = f.getName().replace(".json", "");
                if (!customKeys.contains(base)) {
                    if (!f.delete()) {
                        log.info("Could not delete old fec file: " + f.getName());
                    }
                }
            }
        }

        // Remove leftover vanilla override files (files in vanillaFolder that no longer correspond to a minecraft:* key in enchantments.yml)
        File[] oldVanilla = vanillaFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (oldVanilla != null) {
            for (File f : oldVanilla) {
                String base = f.getName().replace(".json", "");
                if (!vanillaIds.contains(base)) {
                    if (!f.delete()) {
                        log.info("Could not delete old vanilla override file: " + f.getName());
                    }
                }
            }
        }

        // Vanilla ids whose override file actually exists on disk now
        Set<String> confirmedVanillaIds = new HashSet<>();
        // Tags are built from the files actually present, so a vanilla key skipped for a missing
        // or broken template is left out of every tag.
        File[] currentVanilla = vanillaFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (currentVanilla != null) {
            for (File f : currentVanilla) {
                confirmedVanillaIds.add(f.getName().replace(".json", ""));
            }
        }

        // Full ids of every enchantment that was generated, e.g. fec:cool_enchant or minecraft:flame
        Set<String> successfulKeys = new HashSet<>();
        for (String ck : customKeys) {
            successfulKeys.add(idFor(ck));
        }
        for (String id : confirmedVanillaIds) {
            successfulKeys.add("minecraft:" + id);
        }

        // ─── Update TAGS (tooltip order + derived tags) ───
        updateTags(enchantmentFolder, enchantments, log, confirmedVanillaIds, successfulKeys, removeAllEnchantments);
    }

    /**
     * Parse & dedupe supported/primary items list. Resolves %groups% and converts to vanilla IDs.
     */
    private Set<String> resolveSupportedItems(String rawItems, Map<String, List<String>> groups) {
        // LinkedHashSet keeps first-seen order and drops duplicates. For example, lists.yml
        // "WEAPONS: Diamond_Sword, Bow" with "%WEAPONS%, bow" gives [diamond_sword, bow]. Callers
        // prefix each item with "minecraft:", so entries are expected without a namespace.
        Set<String> finalItems = new LinkedHashSet<>();
        for (String part : rawItems.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            String lookup = trimmed;
            // The %…% wrapper is optional and group names are matched upper-cased, so "%weapons%",
            // "WEAPONS" and "weapons" all expand the same group. A name that is not a group is
            // kept as a literal item, lowercased, with any percent signs included.
            if (lookup.startsWith("%") && lookup.endsWith("%")) {
                lookup = lookup.substring(1, lookup.length() - 1);
            }
            lookup = lookup.toUpperCase(Locale.ROOT);

            if (groups.containsKey(lookup)) {
                for (String item : groups.get(lookup))
                    finalItems.add(item.toLowerCase(Locale.ROOT));
            } else {
                finalItems.add(trimmed.toLowerCase(Locale.ROOT));
            }
        }
        return finalItems;
    }

    /**
     * Helper to fetch the new config names and fetch the old ones if the new one isn't found.
     */
    private String getAliasedString(FileConfiguration cfg, String key, String primaryKey, String secondaryKey) {
        // contains() is used rather than an empty-string check, so a PrimaryItems key that is
        // present but empty still wins over the older Primary_Items name.
        if (cfg.contains(key + "." + primaryKey)) {
            return cfg.getString(key + "." + primaryKey, "");
        }
        return cfg.getString(key + "." + secondaryKey, "");
    }

    /**
     * Shared by validation and both writers. Entries are lowercased and blank pieces are skipped;
     * an entry with no ':' gets the minecraft namespace, so "Mending, fec:zap" gives
     * [minecraft:mending, fec:zap]. Order and duplicates are kept.
     */
    private List<String> resolveExclusiveSet(String rawIgnore) {
        List<String> exclusiveSet = new ArrayList<>();
        for (String part : rawIgnore.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            String formatted = trimmed.toLowerCase(Locale.ROOT);
            if (!formatted.contains(":")) {
                formatted = "minecraft:" + formatted;
            }
            exclusiveSet.add(formatted);
        }
        return exclusiveSet;
    }

    // ─── Custom enchantment writer ───
    private void generateCustomEnchantmentJson(
            FileConfiguration enchantments,
            String key,
            Map<String, List<String>> groups,
            File enchantmentFolder,
            Logger log
    ) {
        String name = enchantments.getString(key + ".Name", "Unknown").replace("\\", "\\\\").replace("\"", "\\\"");
        String color = enchantments.getString(key + ".Color", null);
        String desc;

        // Check if color is valid
        if (color != null && color.matches("^&#[0-9A-Fa-f]{6}$")) {
            String hex = color.substring(2);     // "FF84D7"
            // For example "FF84D7" gives 16745687, written as the integer shadow_color next to the
            // "#FF84D7" color string.
            int rgb= Integer.parseInt(hex, 16);  // Decimal equivalent for shadow_color

            // Use an object for description instead of one line
            desc = """
            "description": {
              "text": "%s",
              "extra": [ "" ],
              "color": "#%s",
              "shadow_color": %d
            },
            """.formatted(name, hex, rgb);
        } else {
            // Fallback to default text only
            desc = """
            "description": "%s",""".formatted(name);
        }

        // Both description forms above end with a trailing comma, because the JSON assembled below
        // places exclusive_set directly after desc.
        Set<String> finalItems = resolveSupportedItems(enchantments.getString(key + ".SupportedItems", ""), groups);

        // Items are joined one per line with the minecraft namespace added. An empty list yields
        // "[]".
        String itemsJson = finalItems.stream()
                .map(i -> "        \"minecraft:" + i + "\"")
                .reduce((a, b) -> a + ",\n" + b)
                .map(s -> "[\n" + s + "\n    ]")
                .orElse("[]");

        // Primary items (quiet)
        String rawPrimary = getAliasedString(enchantments, key, "PrimaryItems", "Primary_Items");
        // primary_items stays null when PrimaryItems is blank, and the JSON below then omits the
        // field entirely.
        String primaryItemsJson = null;
        if (!rawPrimary.isBlank()) {
            Set<String> finalPrimary = resolveSupportedItems(rawPrimary, groups);
            primaryItemsJson = finalPrimary.stream()
                    .map(i -> "        \"minecraft:" + i + "\"")
                    .reduce((a, b) -> a + ",\n" + b)
                    .map(s -> "[\n" + s + "\n    ]")
                    .orElse("[]");
        }

        // Exclusive set / Ignore
        List<String> exclusiveSet = resolveExclusiveSet(enchantments.getString(key + ".Ignore", ""));

        // Entries already carry their namespace from resolveExclusiveSet, so none is added here.
        String exclusiveJson = exclusiveSet.stream()
                .map(i -> "        \"" + i + "\"")
                .reduce((a, b) -> a + ",\n" + b)
                .map(s -> "[\n" + s + "\n    ]")
                .orElse("[]");

        // Numeric fields
        int weight = enchantments.getInt(key + ".Weight", 1);
        int anvilCost = enchantments.getInt(key + ".anvilCost", 1);
        int maxLevel= enchantments.getInt(key + ".maxLevel", 1);

        // Pull sub-sections (with defaults if missing)
        ConfigurationSection minSec = enchantments.getConfigurationSection(key + ".minCost");
        // With no minCost section the cost is base 1 with no growth; maxCost defaults to base 10.
        // Each level above the first adds perLevel, so base 1 with perLevel 10 gives a level-3
        // minimum of 1 + 2 × 10 = 21.
        int minBase = (minSec != null) ? minSec.getInt("base", 1) : 1;
        int minPerLevel = (minSec != null) ? minSec.getInt("perLevel", 0) : 0;

        ConfigurationSection maxSec = enchantments.getConfigurationSection(key + ".maxCost");
        int maxBase = (maxSec != null) ? maxSec.getInt("base", 10) : 10;
        int maxPerLevel = (maxSec != null) ? maxSec.getInt("perLevel", 0) : 0;

        // JSON structure with per-level costs
        String json = "{\n" +
                "    " + desc + "\n" +
                "    \"exclusive_set\": " + exclusiveJson + ",\n" +
                "    \"weight\": " + weight + ",\n" +
                "    \"supported_items\": " + itemsJson + ",\n" +
                (primaryItemsJson != null ? "    \"primary_items\": " + primaryItemsJson + ",\n" : "") +
                "    \"slots\": [\"any\"],\n" +
                "    \"anvil_cost\": " + anvilCost + ",\n" +
                "    \"min_cost\": { \"base\": " + minBase + ", \"per_level_above_first\": " + minPerLevel + " },\n" +
                "    \"max_cost\": { \"base\": " + maxBase + ", \"per_level_above_first\": " + maxPerLevel + " },\n" +
                "    \"max_level\": " + maxLevel + "\n" +
                "}";

        // Write file
        File out = new File(enchantmentFolder, key.toLowerCase(Locale.ROOT) + ".json");
        try (FileWriter fw = new FileWriter(out)) {
            fw.write(json);
        } catch (IOException ex) {
            log.error("Failed writing " + out.getName() + ": " + ex.getMessage());
        }
    }

    //This will store vanilla enchantments that failed to restore, so we can tell the user. Hurray!
    private final List<String> skippedRestores = new ArrayList<>();
    /**
     * skippedRegistrations lists keys rejected by validation; skippedRestores lists vanilla keys
     * whose template could not be loaded or parsed. Both are instance state filled during
     * generateEnchantmentJsons and reported at the end of bootstrap.
     */
    private final List<String> skippedRegistrations = new ArrayList<>();

    // ─── Vanilla override writer (load entire original JSON, then patch that) ───
    private void generateVanillaOverride(
            FileConfiguration enchantments,
            String key,            // “minecraft:flame” (or any minecraft id) exactly as defined in enchantments.yml
            String id,  // “flame” (no namespace)
            Map<String, List<String>> groups,
            File vanillaFolder,
            Logger log
    ) {
        // ─── 1) Find the bundled original JSON template by ID ───
        String resourcePath = "enchantments/" + id + ".json";

        // Every vanilla override starts from the bundled template. A key without one is recorded
        // in skippedRestores and gets no file. Template fields survive unless a config field below
        // replaces them.
        String base;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                skippedRestores.add(id + " (no bundled template found for this enchantment)");
                log.warn("Skipped enchantment '" + id + "': no template at resources/" + resourcePath);
                return;
            }
            base = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            skippedRestores.add(id + " (couldn't read template: " + e.getMessage() + ")");
            log.warn("Skipped enchantment '" + id + "': failed to read template - " + e.getMessage());
            return;
        }

        JsonObject obj;
        try {
            obj = JsonParser.parseString(base).getAsJsonObject();
        } catch (Exception e) {
            skippedRestores.add(id + " (invalid JSON in bundled template)");
            log.warn("Skipped enchantment '" + id + "': template is not valid JSON - " + e.getMessage());
            return;
        }

        // 'vanilla: true' restores the bundled vanilla definition as-is, ignoring override fields
        boolean pureVanilla = enchantments.getBoolean(key + ".vanilla", false);
        // With vanilla: true the template is written back with only exclusive_set removed. The
        // warning checks Name, SupportedItems, Ignore and Weight; other fields such as Color,
        // maxLevel or the costs are ignored without a warning.
        if (pureVanilla) {
            // Warn if they also tried to override fields - they're ignored in pure vanilla mode
            if (enchantments.contains(key + ".Name")
                    || enchantments.contains(key + ".SupportedItems")
                    || enchantments.contains(key + ".Ignore")
                    || enchantments.contains(key + ".Weight")) {
                log.warn("'" + key + "' has vanilla: true but also has override fields set - those will be ignored.");
            }

            // Strip the exclusive_set from the restored template
            obj.remove("exclusive_set");

            writeVanillaJson(vanillaFolder, id, obj, log);
            return;
        }

        // ─── 2) Override “Name” → new description ───
        String name  = enchantments.getString(key + ".Name", null);
        String color = enchantments.getString(key + ".Color", null);

        // A Name replaces the whole template description. The recolor branch below only runs when
        // no Name is set.
        if (name != null) {
            if (color != null && color.matches("^&#[0-9A-Fa-f]{6}$")) {
                String hex = color.substring(2);
                int rgb = Integer.parseInt(hex, 16);
                JsonObject desc = new JsonObject();
                desc.addProperty("text", name);
                JsonArray extra = new JsonArray();
                extra.add("");
                desc.add("extra", extra);
                desc.addProperty("color", "#" + hex);
                desc.addProperty("shadow_color", rgb);
                obj.add("description", desc);
            } else {
                obj.addProperty("description", name);
            }
        } else if (color != null && color.matches("^&#[0-9A-Fa-f]{6}$")) {
            // Color provided without a 'Name' - recolor the template's existing description.
            // An object description is kept and updated; a string description becomes the
            // "text" of a new object.
            String hex = color.substring(2);
            int rgb = Integer.parseInt(hex, 16);
            JsonElement existingDesc = obj.get("description");
            JsonObject desc;
            // An object description is modified in place, so its other fields are kept and only
            // color and shadow_color change.
            if (existingDesc != null && existingDesc.isJsonObject()) {
                desc = existingDesc.getAsJsonObject();
            } else if (existingDesc != null && existingDesc.isJsonPrimitive()) {
                desc = new JsonObject();
                desc.addProperty("text", existingDesc.getAsString());
            } else {
                desc = new JsonObject();
            }
            desc.addProperty("color", "#" + hex);
            desc.addProperty("shadow_color", rgb);
            obj.add("description", desc);
        }
        // ─── 3) Override “SupportedItems” → "supported_items" JSON array ───
        String rawItems = enchantments.getString(key + ".SupportedItems", "");
        // A blank SupportedItems keeps the template's supported_items. The same holds for
        // PrimaryItems and Ignore below.
        if (!rawItems.isBlank()) {
            Set<String> items = resolveSupportedItems(rawItems, groups);
            JsonArray arr = new JsonArray();
            for (String item : items) arr.add("minecraft:" + item);
            obj.add("supported_items", arr);
        }

        // ─── 4) Override “PrimaryItems” / “Primary_Items” → "primary_items" JSON array (or leave unchanged) ───
        String rawPrimary = getAliasedString(enchantments, key, "PrimaryItems", "Primary_Items");
        if (!rawPrimary.isBlank()) {
            Set<String> primaryItems = resolveSupportedItems(rawPrimary, groups);
            JsonArray primaryArr = new JsonArray();
            for (String item : primaryItems) primaryArr.add("minecraft:" + item);
            obj.add("primary_items", primaryArr);
        }

        // ─── 5) Override “Ignore” → "exclusive_set" JSON array ───
        String rawIgnore = enchantments.getString(key + ".Ignore", "");
        // Unlike vanilla: true mode, a blank Ignore keeps the template's exclusive_set.
        if (!rawIgnore.isBlank()) {
            List<String> exclusive = resolveExclusiveSet(rawIgnore);
            JsonArray arr = new JsonArray();
            for (String e : exclusive) arr.add(e);
            obj.add("exclusive_set", arr);
        }

        // ─── 6) Override “Weight” → "weight" (if present) ───
        if (enchantments.contains(key + ".Weight")) {
            // contains() gates each numeric override, so a missing key keeps the template value
            // instead of getInt's default of 0.
            obj.addProperty("weight", enchantments.getInt(key + ".Weight"));
        }

        // ─── 7) Override “anvilCost” → "anvil_cost" ───
        if (enchantments.contains(key + ".anvilCost")) {
            obj.addProperty("anvil_cost", enchantments.getInt(key + ".anvilCost"));
        }

        // ─── 8) Override “maxLevel” → "max_level" ───
        if (enchantments.contains(key + ".maxLevel")) {
            obj.addProperty("max_level", enchantments.getInt(key + ".maxLevel"));
        }

        // ─── 9) Override “minCost” → "min_cost" ───
        ConfigurationSection minSec = enchantments.getConfigurationSection(key + ".minCost");
        // A present minCost section replaces min_cost completely. A sub-key left out falls back to
        // 1 or 0, not to the template's value. maxCost works the same way, with a base of 10.
        if (minSec != null) {
            JsonObject minCost = new JsonObject();
            minCost.addProperty("base", minSec.getInt("base", 1));
            minCost.addProperty("per_level_above_first", minSec.getInt("perLevel", 0));
            obj.add("min_cost", minCost);
        }

        // ─── 10) Override “maxCost” → "max_cost" ───
        ConfigurationSection maxSec = enchantments.getConfigurationSection(key + ".maxCost");
        if (maxSec != null) {
            JsonObject maxCost = new JsonObject();
            maxCost.addProperty("base", maxSec.getInt("base", 10));
            maxCost.addProperty("per_level_above_first", maxSec.getInt("perLevel", 0));
            obj.add("max_cost", maxCost);
        }

        // ─── 11) Write file to "minecraft/enchantment" folder ───
        writeVanillaJson(vanillaFolder, id, obj, log);
    }

    private void writeVanillaJson(File vanillaFolder, String id, JsonObject obj, Logger log) {
        File out = new File(vanillaFolder, id + ".json");
        try (FileWriter fw = new FileWriter(out)) {
            // Written pretty-printed via the shared GSON instance, replacing the whole file.
            fw.write(GSON.toJson(obj));
        } catch (IOException ex) {
            log.error("Failed writing restored vanilla enchantment " + out.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Parse every key in lists.yml into uppercase → List<String> of items.
     */
    private Map<String, List<String>> parseLists(FileConfiguration listsCfg) {
        Map<String, List<String>> map = new HashMap<>();
        for (String k : listsCfg.getKeys(false)) {
            // A key with no value becomes an empty group rather than an error.
            String raw = Optional.ofNullable(listsCfg.getString(k)).orElse("");
            List<String> list = Arrays.stream(raw.split(","))
                    .map(String::trim)
                    .map(s -> s.toLowerCase(Locale.ROOT))
                    .filter(s -> !s.isEmpty())
                    .toList();
            // Names are stored upper-cased to match the lookup in resolveSupportedItems. Two names
            // differing only in case collapse into one, and the later one in iteration order wins.
            map.put(k.toUpperCase(Locale.ROOT), list);
        }
        return map;
    }

    /**
     * Rewrite (or create) the tags so they reflect the current set of enchantments.
     * tooltip_order.json -> merged from existing tooltip order + custom orders
     * non_treasure.json -> enchantments that exist and are not treasure
     * treasure.json -> vanilla treasure enchantments + custom ones with “treasure: true”
     * in_enchanting_table.json -> non_treasure + “in_enchanting_table” custom flags
     * tradeable.json -> non_treasure + curses, frost_walker, mending + “tradeable” custom flags
     * double_trade_price.json -> treasure + “double_trade_price” custom flags
     * on_traded_equipment.json -> non_treasure + “on_traded_equipment” custom flags
     * on_random_loot.json -> non_treasure + curses, frost_walker, mending + “on_random_loot” custom flags
     * on_mob_spawn_equipment.json -> non_treasure + “on_mob_spawn_equipment” custom flags
     */
    private void updateTags(File enchantmentFolder, FileConfiguration enchantments, Logger log, Set<String> vanillaIds, Set<String> successfulKeys, boolean removeAllEnchantments) {
        // 🠒 enchantmentFolder = data/fec/enchantment
        // We need data/minecraft/tags/enchantment → two levels up from "fec/enchantment":
        File fecDataDir = enchantmentFolder.getParentFile();
        if (fecDataDir == null) {
            log.error("Could not determine fec data directory from: " + enchantmentFolder);
            return;
        }
        File dataDir = fecDataDir.getParentFile();
        if (dataDir == null) {
            log.error("Could not determine data directory from: " + fecDataDir);
            return;
        }

        File tagsEnchantDir = new File(dataDir, "minecraft" + File.separator + "tags" + File.separator + "enchantment");
        if (!tagsEnchantDir.exists() && !tagsEnchantDir.mkdirs()) {
            log.error("Could not create tags/enchantment folder: " + tagsEnchantDir);
            return;
        }

        // ─── A) Tooltip order merge ───
        File tooltipFile = new File(tagsEnchantDir, "tooltip_order.json");

        Set<String> keys = enchantments.getKeys(false);
        List<String> baseValues = readValuesFromTooltipJson(tooltipFile, log, vanillaIds, removeAllEnchantments);
        // Remove any existing fec: so we can re‐add current ones
        List<String> baseWithoutFec = new ArrayList<>();
        for (String v : baseValues) {
            if (!v.startsWith("fec:")) {
                baseWithoutFec.add(v);
            }
        }

        // Compute custom orders
        Map<String, Integer> customOrder = new HashMap<>();
        for (String key : keys) {
            // Only enchantments that were actually generated get a tooltip slot; keys skipped by
            // validation are left out.
            if (!successfulKeys.contains(idFor(key))) continue;
            String id = idFor(key);
            // Keys without tooltip_order_value get 0, the same rank as every base entry.
            int order = enchantments.getInt(key + ".tooltip_order_value", 0);
            customOrder.put(id, order);
        }

        // Combine base + custom into one map, then sort
        LinkedHashMap<String, Integer> combined = new LinkedHashMap<>();
        for (String v : baseWithoutFec) {
            combined.put(v, 0);
        }
        // putAll runs after the base entries, so a configured order (including one on a
        // minecraft:* key) replaces the default 0 while keeping a single entry per id.
        combined.putAll(customOrder);

        List<String> allEntries = new ArrayList<>(combined.keySet());
        // Higher tooltip_order_value sorts first. Ties compare the id without its namespace,
        // case-insensitively, then the full id. For example fec:zap with 5 comes before
        // minecraft:sharpness with 0, and fec:flame (0) comes before minecraft:flame (0) because
        // the names tie and "fec:" sorts before "minecraft:".
        allEntries.sort((a, b) -> {
            int oa = combined.getOrDefault(a, 0);
            int ob = combined.getOrDefault(b, 0);
            if (ob != oa) return Integer.compare(ob, oa);
            String na = a.contains(":") ? a.substring(a.indexOf(':') + 1) : a;
            String nb = b.contains(":") ? b.substring(b.indexOf(':') + 1) : b;
            int nameCmp = na.compareToIgnoreCase(nb);
            if (nameCmp != 0) return nameCmp;
            return a.compareTo(b);
        });

        LinkedHashSet<String> finalSet = new LinkedHashSet<>(allEntries);

        // Write tooltip_order.json directly (preserve any “#minecraft:…” as is),
        // one value per line with "replace": true
        StringBuilder sb = new StringBuilder();
        // "replace": true makes this list replace the vanilla tag rather than merge with it, so
        // every enchantment that should be ordered must be in it.
        sb.append("{\n  \"replace\": true,\n  \"values\": [\n");
        Iterator<String> it = finalSet.iterator();
        while (it.hasNext()) {
            sb.append("    \"").append(it.next()).append("\"");
            if (it.hasNext()) sb.append(",");
            sb.append("\n");
        }
        sb.append("  ]\n}\n");

        try (FileWriter fw = new FileWriter(tooltipFile)) {
            fw.write(sb.toString());
        } catch (IOException e) {
            log.error("Failed to write tooltip_order.json: " + e.getMessage());
        }

        // ─── B) Build lists for non_treasure vs treasure ───
        List<String> treasureList = new ArrayList<>();
        List<String> nonTreasureList = new ArrayList<>();
        // Both tags replace the vanilla ones, so with remove-all-enchantments off every
        // version-gated vanilla id is listed too, overridden or not. successfulKeys is a HashSet,
        // so the order of entries in non_treasure and treasure is unspecified.
        Set<String> tagged = new LinkedHashSet<>(successfulKeys);
        if (!removeAllEnchantments) {
            for (String id : EnchantmentVersionGate.getAvailableEnchantments()) tagged.add("minecraft:" + id);
        }
        for (String full : tagged) {
            boolean isTreasure;
            if (full.startsWith("minecraft:")) {
                // Vanilla ids are classed by the fixed TREASURE_VANILLA_IDS set; custom ones by
                // their own treasure flag, which defaults to false.
                isTreasure = TREASURE_VANILLA_IDS.contains(full.substring("minecraft:".length()));
            } else {
                // The flag is read under the key as written, whose case may differ from the id.
                isTreasure = keys.stream().anyMatch(k -> idFor(k).equals(full) && enchantments.getBoolean(k + ".treasure", false));
            }
            (isTreasure ? treasureList : nonTreasureList).add(full);
        }

        // ─── C) Write/Overwrite non_treasure & treasure ───
        writeTag(tagsEnchantDir, "non_treasure.json", nonTreasureList, log);
        writeTag(tagsEnchantDir, "treasure.json", treasureList, log);

        // ─── D) Now the six custom‐flag tags ───
        // in_enchanting_table.json
        // "#minecraft:non_treasure" refers to the tag written just above, so every non-treasure
        // generated enchantment reaches this tag without a flag.
        List<String> inEnchantingTable = buildValues(
                List.of("#minecraft:non_treasure"),
                keys, enchantments,
                "in_enchanting_table",
                vanillaIds,
                successfulKeys,
                removeAllEnchantments
        );
        writeTag(tagsEnchantDir, "in_enchanting_table.json", inEnchantingTable, log);

        // tradeable.json
        List<String> tradeable = buildValues(
                List.of("#minecraft:non_treasure", "minecraft:binding_curse", "minecraft:vanishing_curse", "minecraft:frost_walker", "minecraft:mending"),
                keys, enchantments,
                "tradeable",
                vanillaIds,
                successfulKeys,
                removeAllEnchantments
        );
        writeTag(tagsEnchantDir, "tradeable.json", tradeable, log);

        // double_trade_price.json
        List<String> doubleTradePrice = buildValues(
                List.of("#minecraft:treasure"),
                keys, enchantments,
                "double_trade_price",
                vanillaIds,
                successfulKeys,
                removeAllEnchantments
        );
        writeTag(tagsEnchantDir, "double_trade_price.json", doubleTradePrice, log);

        // on_traded_equipment.json
        List<String> onTradedEquipment = buildValues(
                List.of("#minecraft:non_treasure"),
                keys, enchantments,
                "on_traded_equipment",
                vanillaIds,
                successfulKeys,
                removeAllEnchantments
        );
        writeTag(tagsEnchantDir, "on_traded_equipment.json", onTradedEquipment, log);

        // on_random_loot.json
        List<String> onRandomLoot = buildValues(
                List.of("#minecraft:non_treasure", "minecraft:binding_curse", "minecraft:vanishing_curse", "minecraft:frost_walker", "minecraft:mending"),
                keys, enchantments,
                "on_random_loot",
                vanillaIds,
                successfulKeys,
                removeAllEnchantments
        );
        writeTag(tagsEnchantDir, "on_random_loot.json", onRandomLoot, log);

        // on_mob_spawn_equipment.json
        List<String> onMobSpawnEquipment = buildValues(
                List.of("#minecraft:non_treasure"),
                keys, enchantments,
                "on_mob_spawn_equipment",
                vanillaIds,
                successfulKeys,
                removeAllEnchantments
        );
        writeTag(tagsEnchantDir, "on_mob_spawn_equipment.json", onMobSpawnEquipment, log);
    }

    /** The canonical tag/flag identifier for a top-level enchantments.yml key. */
    private String idFor(String key) {
        // For example "Cool_Spell" becomes "fec:cool_spell" and "Minecraft:Flame" becomes
        // "minecraft:flame". A custom key such as "foo:bar" becomes "fec:foo:bar".
        String lower = key.toLowerCase(Locale.ROOT);
        return lower.startsWith("minecraft:") ? lower : "fec:" + lower;
    }

    /**
     * Re-read the "values" list out of tooltip_order.json, preserving "#minecraft:…" entries.
     * (This is a very quick/dirty JSON‐to‐string parse, not a full JSON library.)
     *
     * Fallback: if the file is missing, unreadable or has no "values" array, the
     * version-gated list from {@link EnchantmentVersionGate#getAvailableEnchantments()} is used,
     * limited to the restored vanilla ids when remove-all-enchantments is on.
     */
    private List<String> readValuesFromTooltipJson(File tooltipFile, Logger log, Set<String> vanillaIds, boolean removeAllEnchantments) {
        // Within bootstrap the whole FEC folder is deleted and recreated before tags are written,
        // so on that path this file does not exist and the fallback always supplies the base list.
        if (tooltipFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(tooltipFile))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append("\n");
                String txt = sb.toString();
                int idx = txt.indexOf("\"values\"");
                if (idx >= 0) {
                    int start = txt.indexOf('[', idx);
                    int end = -1;
                    if (start >= 0) {
                        int depth = 0;
                        // Scans forward from the first '[' after "values" and counts depth, so the
                        // matching ']' is found even if a nested bracket appears. If the array is
                        // never closed, end stays -1 and the version-gated fallback below is used.
                        for (int i = start; i < txt.length(); i++) {
                            char c = txt.charAt(i);
                            if (c == '[') depth++;
                            else if (c == ']') {
                                depth--;
                                if (depth == 0) {
                                    end = i;
                                    break;
                                }
                            }
                        }
                    }
                    if (start >= 0 && end > start) {
                        String arrContent = txt.substring(start + 1, end);
                        List<String> out = new ArrayList<>();
                        for (String part : arrContent.split(",")) {
                            // Each comma-separated piece loses only one leading and one trailing
                            // double quote, so "#minecraft:…" tag references survive as written.
                            // Empty pieces from a trailing comma or an empty array are dropped.
                            String p = part.trim().replaceAll("^\"|\"$", "");
                            if (!p.isEmpty()) out.add(p);
                        }
                        return out;
                    }
                }
            } catch (IOException ex) {
                log.warn("Failed to read tooltip_order.json, falling back to version-gated list: {}", ex.getMessage());
            }
        }

        // Fall back to the version-gated vanilla enchantments
        Stream<String> vanillaStream = EnchantmentVersionGate.getAvailableEnchantments().stream();
        if (removeAllEnchantments) {
            // Keep the vanilla enchantments we have
            vanillaStream = vanillaStream.filter(vanillaIds::contains);
        }

        return vanillaStream.map(id -> "minecraft:" + id).toList();
    }

    /**
     * Write a minimal pack.mcmeta in <code>fecRoot</code>:
     * <pre>
     * {
     *   "pack": {
     *     "description": "FEC DATAPACK",
     *    "pack_format": 48
     *   }
     * }
     * </pre>
     * plus a filter block hiding vanilla enchantments when remove-all-enchantments is on.
     */
    private void writeBasicPackMeta(File fecRoot, Logger log, boolean removeAllEnchantments) {
        String filterBlock = "";
        if (removeAllEnchantments) {
            // Block filter that hides the vanilla minecraft/enchantment entries from lower packs
            filterBlock =
                    ",\n" +
                    "  \"filter\": {\n" +
                    "    \"block\": [\n" +
                    "      { \"namespace\": \"minecraft\", \"path\": \"enchantment\" }\n" +
                    "    ]\n" +
                    "  }\n";
        }
        String json = ("""
                {
                  "pack": {
                    "description": "FEC DATAPACK",
                    "pack_format": 48
                  }%s
                }
                """).formatted(filterBlock);
        try {
            Files.writeString(new File(fecRoot, "pack.mcmeta").toPath(), json);
        } catch (IOException e) {
            log.error("Failed to write pack.mcmeta: " + e.getMessage());
        }
    }

    /**
     * Write a Minecraft‐format tag JSON into <code>dir/fileName</code> with the given <code>values</code> array.
     */
    private void writeTag(File dir, String fileName, List<String> values, Logger log) {
        // Each tag is written with "replace": true and the values exactly as given, with no
        // escaping or dedupe.
        File file = new File(dir, fileName);
        StringBuilder sb = new StringBuilder();
        sb.append("{\n  \"replace\": true,\n  \"values\": [\n");
        // Commas go between entries only. An empty list writes an empty values array.
        for (int i = 0; i < values.size(); i++) {
            sb.append("    \"").append(values.get(i)).append("\"");
            if (i < values.size() - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("  ]\n}\n");

        try (FileWriter fw = new FileWriter(file)) {
            fw.write(sb.toString());
        } catch (IOException e) {
            log.error("Failed to write " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Build a final list for a "custom flag" tag by keeping the entries in <code>base</code>
     * (e.g. "#minecraft:non_treasure" references or any vanilla IDs) PLUS adding any top‐level key
     * that has <code>configKey: true</code> in <code>enchantments.yml</code> and was generated.
     */
    private List<String> buildValues(List<String> base, Set<String> keys, FileConfiguration enchantments, String configKey, Set<String> vanillaIds, Set<String> successfulKeys, boolean removeAllEnchantments) {
        List<String> list = new ArrayList<>();

        // Start with the base entries ("#…" tags are always kept)
        for (String b : base) {
            if (b.startsWith("#")) {
                list.add(b);
            } else {
                // '#' tag references are always kept. Plain ids are dropped only under
                // remove-all-enchantments, when no override file exists for them; vanillaIds is
                // the set read back from disk.
                if (removeAllEnchantments) {
                    // Skip vanilla references that were not restored
                    String id = b.contains(":") ? b.substring(b.indexOf(':') + 1) : b;
                    if (!vanillaIds.contains(id)) continue;
                }
                list.add(b);
            }
        }

        // Then append any enchantments in enchantments.yml whose configKey==true
        for (String key : keys) {
            // A flag also works on a minecraft:* key, which is added under its own id. Keys
            // skipped during generation are never added.
            if (!enchantments.getBoolean(key + "." + configKey, false)) continue;
            if (!successfulKeys.contains(idFor(key))) continue;
            list.add(idFor(key));
        }
        return list;
    }

    /** True if a bundled template JSON exists for this vanilla enchantment id (the same
     * resource generateVanillaOverride loads) - pure resource lookup, safe to call before
     * anything is written to disk. */
    private boolean vanillaTemplateExists(String id) {
        // Uses the same path generateVanillaOverride loads, so the pre-check and the real load
        // agree. It only opens the stream and writes nothing.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("enchantments/" + id + ".json")) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fail-safe: skip registering an enchantment altogether when its 'Ignore' (exclusive_set)
     * references anything that isn't in the pre-computed set of "known good" ids
     * ({@code "fec:<key>"} for every custom key, {@code "minecraft:<id>"} for the vanilla
     * enchantments that will exist) - see {@link #generateEnchantmentJsons} for how that set
     * is assembled.
     */
    private boolean validateExclusiveSet(String key, List<String> exclusiveSet, Set<String> knownGoodIds, Logger log) {
        for (String ref : exclusiveSet) {
            // Stops at the first unknown reference. Refs from resolveExclusiveSet are already
            // lowercased.
            if (!knownGoodIds.contains(ref.toLowerCase(Locale.ROOT))) {
                log.error("Failed to register '" + key + "': its Ignore option references '" + ref
                        + "', which does not exist (no enchantment will be generated for it). Skipping '" + key + "'.");
                return false;
            }
        }
        return true;
    }

    /**
     * Fail-safe: skip registering an enchantment altogether when
     * PrimaryItems/Primary_Items is set
     * but SupportedItems is missing (blank), or any item resolved from PrimaryItems is not
     * also present in the resolved SupportedItems set (compared after group expansion,
     * not as raw text).
     */
    private boolean validatePrimaryItems(String key, String rawItems, String rawPrimary, Map<String, List<String>> groups, Logger log) {
        // A blank PrimaryItems means no primary_items field is written, so there is nothing to
        // check.
        if (rawPrimary.isBlank()) return true; // not set at all - nothing to check

        if (rawItems.isBlank()) {
            log.error("Failed to register '" + key + "': PrimaryItems/Primary_Items is set but SupportedItems is missing"
                    + " (primary_items must be a subset of supported_items). Skipping '" + key + "'.");
            return false;
        }

        Set<String> supported = resolveSupportedItems(rawItems, groups);
        Set<String> primary = resolveSupportedItems(rawPrimary, groups);

        // Works on a copy, so primary itself is not changed. Example: SupportedItems "%SWORDS%"
        // with SWORDS = diamond_sword, iron_sword and PrimaryItems "diamond_sword, bow" leaves
        // {bow}, and the key is skipped.
        Set<String> notInSupported = new LinkedHashSet<>(primary);
        notInSupported.removeAll(supported);
        if (!notInSupported.isEmpty()) {
            log.error("Failed to register '" + key + "': PrimaryItems/Primary_Items contains item(s) not present in SupportedItems ("
                    + String.join(", ", notInSupported) + "). primary_items must be a subset of supported_items."
                    + " Skipping '" + key + "'.");
            return false;
        }
        return true;
    }

}
