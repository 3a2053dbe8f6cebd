/*
 * Server plugin that limits how many maces can be crafted in total. On enable it creates the data
 * folder, copies config.yml and data.yml from the jar when absent, adds any top-level keys the
 * user's config lacks, and loads ConfigData and DataManager. Only then does it register commands
 * and its own listeners, so handlers never run without both. Player crafting is checked twice: the
 * preview result is blanked once the cap is reached, and the real craft is refused for several
 * heavy cores, trimmed to the remaining allowance, counted, and announced to everyone online as
 * the settings allow.
 */
package me.norlelio.foxstudios.foxOneMace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import me.norlelio.foxstudios.foxOneMace.Config.ConfigData;
import me.norlelio.foxstudios.foxOneMace.Config.DataManager;
import me.norlelio.foxstudios.foxOneMace.commands.FoxCommands;
import me.norlelio.foxstudios.foxOneMace.commands.FoxTabCompleter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoxOneMace extends JavaPlugin implements Listener {

    /**
     * Set first in onEnable; until then getInstance returns null and log sends plain text.
     */
    private static FoxOneMace instance;

    public static FoxOneMace getInstance() {
        return instance;
    }

    /**
     * Static so it works without an instance. Before instance is set, the text is sent as a plain
     * component, so any MiniMessage tags in it show literally.
     */
    public static void log(String txt) {
        MiniMessage mm = MiniMessage.miniMessage();
        if (instance == null) {
            // Plain text fallback if plugin not initialized
            Bukkit.getConsoleSender().sendMessage(Component.text(txt));
            return;
        }

        Component comp = mm.deserialize("<#A0A0A0>[<#FB702D>Fox<#AAD2D6>OneMace<#A0A0A0>] " + txt);
        Bukkit.getConsoleSender().sendMessage(comp);
    }

    private ConfigData configData;
    public ConfigData getConfigData() {
        return configData;
    }

    public void setConfigData(ConfigData configData) {
        this.configData = configData;
    }

    private DataManager dataManager;
    public DataManager getDataManager() {
        return dataManager;
    }

    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    private final MiniMessage mm = MiniMessage.miniMessage();

    @Override
    public void onEnable() {
        instance = this;

        // FIRST: Create plugin folder
        try {
            Files.createDirectories(getDataFolder().toPath());
        } catch (IOException e) {
            log("<#FF4242>Failed to create plugin folder: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // SECOND: Save default config and data files
        try {
            // Existing files are never replaced, so user edits survive restarts.
            copyResourceIfMissing(getDataFolder().toPath().resolve("config.yml"), "config.yml");
            copyResourceIfMissing(getDataFolder().toPath().resolve("data.yml"), "data.yml");
        } catch (IOException e) {
            log("<#FF4242>Failed to copy default resources: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // THIRD: Run migration
        try {
            // Runs before ConfigData reads the file, so keys added to the defaults exist on the
            // first load. Errors are only logged, and loading goes on with whatever the file
            // holds.
            migrateConfig();
        } catch (Exception e) {
            log("<#FF4242>Config migration error: " + e.getMessage());
            // Don't disable - try to load config anyway
        }

        // FOURTH: Load configs
        Path configPath = getDataFolder().toPath().resolve("config.yml");
        try {
            configData = new ConfigData(configPath);
        } catch (IOException e) {
            log("<#FF4242>Failed to load config.yml: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        Path dataPath = getDataFolder().toPath().resolve("data.yml");
        try {
            dataManager = new DataManager(dataPath);
        } catch (IOException e) {
            log("<#FF4242>Failed to load data.yml: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // FIFTH: Register commands and events
        getCommand("foxonemace").setExecutor(new FoxCommands(this));
        getCommand("foxonemace").setTabCompleter(new FoxTabCompleter());
        // Reached only when both files loaded, because each failure above returns early, so the
        // handlers can use configData and dataManager without null checks.
        getServer().getPluginManager().registerEvents(this, this);

        log("<#4DF079>Plugin Enabled Successfully");
        // Update checking and metrics each swallow every exception, so neither can stop the plugin
        // from enabling.
        try {
            // Update Checker
            UpdateChecker checker = new UpdateChecker(getPluginMeta().getVersion());
            checker.checkForUpdate();
        } catch (Exception ignored) {}

        log("<#4DAEF0>Join our discord server: https://discord.example/invite");

        try { // Metrics
            // bStats plugin id placeholder
            int pluginId = 0;
            new Metrics(this, pluginId);
        } catch (Exception ignored) {}
    }

    @Override
    public void onDisable() {
        log("<#FF4242>Plugin Disabled Successfully");
    }

    /**
     * Merges at the text level. Only lines with a colon that start with neither '#' nor a space
     * count as keys, so only whole top-level sections are ever added. Values the user already has
     * are never compared or changed. The file is rewritten only if something was inserted.
     */
    private void migrateConfig() {
        Path configPath = getDataFolder().toPath().resolve("config.yml");

        try {
            // Load default jar config
            try (InputStream in = getResource("config.yml")) {
                // Without a bundled default there is nothing to compare, so the user file stays as
                // it is.
                if (in == null) return; // Should not happen normally in a jar

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                List<String> defaultLines = reader.lines().collect(Collectors.toList());
                
                List<String> userLines = new ArrayList<>(Files.readAllLines(configPath));
                
                Set<String> userKeys = new HashSet<>();
                for (String line : userLines) {
                    if (line.contains(":") && !line.startsWith("#") && !line.startsWith(" ")) {
                        String key = line.split(":")[0].trim();
                        userKeys.add(key);
                    }
                }

                boolean changed = false;

                for (int i = 0; i < defaultLines.size(); i++) {
                    String line = defaultLines.get(i);
                    if (!line.contains(":") || line.startsWith("#") || line.startsWith(" ")) continue;

                    String key = line.split(":")[0].trim();
                    if (userKeys.contains(key)) continue;

                    // Missing key found, grab block (comment + key + its indented lines)
                    List<String> block = new ArrayList<>();
                    
                    // Collect preceding comments from default file
                    int commentStart = i - 1;
                    // Walks upward over the comment and blank lines above the key and stops on any
                    // other line or before index 0. The increment that follows steps back onto the
                    // first line of that run.
                    while (commentStart >= 0 && (defaultLines.get(commentStart).startsWith("#") || defaultLines.get(commentStart).isBlank())) {
                        commentStart--;
                    }
                    commentStart++; // Sync with first comment line

                    int blockEnd = lastIndentedLine(defaultLines, i);
                    for (int j = commentStart; j <= blockEnd; j++) {
                        block.add(defaultLines.get(j));
                    }
                    
                    // Find where to insert: the previous top-level option in the default file
                    String prevKey = null;
                    // The anchor is the nearest top-level key above the block in the default file.
                    // Example: defaults 'a: 1', '', '# note', 'b: 2' and a user file with only 'a:
                    // 1'. For b at index 3 the block is indexes 1 to 3, prevKey is a, and the
                    // block lands at user index 1, right after a's lines.
                    for (int j = commentStart - 1; j >= 0; j--) {
                        String prev = defaultLines.get(j);
                        if (!prev.contains(":") || prev.startsWith("#") || prev.startsWith(" ")) continue;
                        prevKey = prev.split(":")[0].trim();
                        break;
                    }

                    // Appends at the end when there is no earlier key or no user line starts with
                    // it.
                    int insertAt = userLines.size();
                    if (prevKey != null) {
                        for (int j = 0; j < userLines.size(); j++) {
                            if (userLines.get(j).startsWith(prevKey + ":")) {
                                // After the previous key's indented lines, so they stay with it.
                                insertAt = lastIndentedLine(userLines, j) + 1;
                                break;
                            }
                        }
                    }

                    // INSERT BLOCK
                    userLines.addAll(insertAt, block);
                    changed = true;
                    // Recording the key stops a repeat in the defaults from being inserted twice.
                    // Because the block is now in userLines, a later key anchored on this one
                    // finds it.
                    userKeys.add(key);
                }

                if (changed) {
                    Files.write(configPath, userLines);
                    log("<#4DF079>Config sucessfully migrated");
                }
            }

        } catch (IOException e) {
            log("<#FF4242>Failed to migrate config: " + e.getMessage());
        }
    }

    /**
     * The key at keyIndex owns the indented lines below it (a section's children or a value's
     * continuation), up to the next unindented line. Returns the last of them, or keyIndex.
     */
    private static int lastIndentedLine(List<String> lines, int keyIndex) {
        int last = keyIndex;
        // Example: for 'x:', '  y: 1', '', 'z: 2' with keyIndex 0, the loop crosses the indented
        // line and the blank, stops at z, and returns 1. Blank lines are crossed but never
        // returned, so trailing blanks stay outside the block.
        for (int j = keyIndex + 1; j < lines.size() && (lines.get(j).isBlank() || lines.get(j).startsWith(" ")); j++) {
            if (!lines.get(j).isBlank()) last = j;
        }
        return last;
    }

    private void copyResourceIfMissing(Path dest, String resourceName) throws IOException {
        if (dest.toFile().exists()) return; // don't overwrite
        try (InputStream in = getResource(resourceName)) {
            // A missing resource is only logged; no exception reaches onEnable.
            if (in == null) {
                log("<#FF4242>Resource not found in jar: " + resourceName);
                return;
            }
            Files.createDirectories(dest.getParent());
            Files.copy(in, dest);
        }
    }

    /**
     * Tokens match in any case, so the %maxMaces% in the default subtitle is filled by the
     * %maxmaces% pattern. A null template gives "", which the broadcast treats as no chat line.
     */
    public static String applyPlaceholders(String input, Player player, int craftedMaces, int maxMaces) {
        if (input == null) return "";
        return input
            .replaceAll("(?i)%player%", player.getName())
            .replaceAll("(?i)%maces%", String.valueOf(craftedMaces))
            .replaceAll("(?i)%maxmaces%", String.valueOf(maxMaces));
    }

    /**
     * Changes only the shown result. Once the stored count reaches the cap, a mace recipe shows
     * air; onCraftItem checks the count again.
     */
    @EventHandler
    public void onPrepareItemCraft(PrepareItemCraftEvent event) {
        ItemStack result = event.getInventory().getResult();
        if (result == null || result.getType() != Material.MACE) return;

        if (dataManager.getCraftedMaces() >= configData.maxMaces) {
            event.getInventory().setResult(new ItemStack(Material.AIR));
        }
    }

    /**
     * Crafter blocks never make a mace, whatever the count, so maces come only from player
     * crafting, where they are counted.
     */
    @EventHandler
    public void onCrafterCraft(CrafterCraftEvent event) {
        if (event.getResult().getType() == Material.MACE) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onCraftItem(CraftItemEvent event) {
        Player player = (Player) event.getWhoClicked();

        ItemStack result = event.getCurrentItem();
        if (result == null || result.getType() != Material.MACE) return;

        int heavyCores = 0;

        // Adds up stack sizes, not slots, so one slot holding two heavy cores counts as 2.
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (item != null && item.getType() == Material.HEAVY_CORE) {
                heavyCores += item.getAmount();
            }
        }

        // A grid with more than one heavy core is refused before anything is counted: the craft is
        // cancelled, the result cleared, the window closed and the player told why.
        if (heavyCores > 1) {
            event.setCancelled(true);
            event.setCurrentItem(null);
            player.closeInventory();

            player.sendMessage(mm.deserialize(configData.antiDupeMessage));
            return;
        }

        // Example: with a cap of 1 and 0 crafted, remaining is 1. After that craft it is 0, and
        // every later attempt is cancelled here.
        int remaining = configData.maxMaces - dataManager.getCraftedMaces();

        if (remaining <= 0) {
            event.setCancelled(true);
            event.setCurrentItem(null);
            return;
        }

        // Trims the result so this craft never raises the count past maxMaces. With a result of 1
        // and remaining 3, one mace is made and counted.
        int amountToCraft = Math.min(result.getAmount(), remaining);
        result.setAmount(amountToCraft);
        event.getInventory().setResult(result);

        // A failed save is only logged; the craft goes ahead and the in-memory count is already
        // raised.
        try {
            dataManager.addCraftedMaces(amountToCraft);
        } catch (IOException e) {
            log("<#FF4242>Failed to save crafted maces: " + e.getMessage());
        }

        // Announce the craft to all online players
        if (configData.messagesEnabled || configData.soundsEnabled) {
            // Placeholders are filled after counting, so %maces% includes this craft.
            String title = applyPlaceholders(configData.titleMessage, player, dataManager.getCraftedMaces(), configData.maxMaces);
            String subtitle = applyPlaceholders(configData.subTitleMessage, player, dataManager.getCraftedMaces(), configData.maxMaces);
            String message = applyPlaceholders(configData.message, player, dataManager.getCraftedMaces(), configData.maxMaces);

            Title finalTitle = Title.title(
                mm.deserialize(title),
                mm.deserialize(subtitle),
                Title.Times.times(
                    Duration.ofMillis(configData.fadeIn * 50L),
                    Duration.ofMillis(configData.duration * 50L),
                    Duration.ofMillis(configData.fadeOut * 50L)
                )
            );

            // The configured name is upper-cased for Sound.valueOf. A name it rejects leaves
            // soundToPlay null, and the broadcast goes on without sound.
            Sound soundToPlay = null;
            if (configData.soundsEnabled) {
                try {
                    soundToPlay = Sound.valueOf(configData.sound.toUpperCase());
                } catch (IllegalArgumentException ignored) {}
            }

            // Title and chat follow messagesEnabled and sound follows soundsEnabled, each on its
            // own. An empty chat text still shows the title.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (configData.messagesEnabled) {
                    online.showTitle(finalTitle);
                    if (!message.isEmpty()) {
                        online.sendMessage(mm.deserialize(message));
                    }
                }
                if (soundToPlay != null) {
                    online.playSound(online.getLocation(), soundToPlay, 1.0f, configData.pitch);
                }
            }
        }
    }
}
