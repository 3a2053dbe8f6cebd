/*
 * Reads the plugin's YAML settings once, when constructed, into public final fields that the
 * crafting handlers read directly. A key missing from the file falls back to the default written
 * beside it, and that default is not added to the loaded tree. The loader and root node are kept
 * so the tree can be edited through getRoot and written back with save. Because the fields are
 * final, changed settings need a new instance.
 */
package me.norlelio.foxstudios.foxOneMace.Config;

import java.io.IOException;
import java.nio.file.Path;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

public final class ConfigData {
    private final YamlConfigurationLoader loader;
    private final Path file;
    private final CommentedConfigurationNode root;

    public final int maxMaces;
    public final String antiDupeMessage;
    public final boolean messagesEnabled;
    public final String titleMessage;
    public final String subTitleMessage;
    public final String message;
    public final boolean soundsEnabled;
    public final String sound;
    /**
     * Read as a double and narrowed to float, the type the sound playback takes for pitch.
     */
    public final float pitch;
    /**
     * The title timings are game ticks, and the announcement multiplies each by 50 to get
     * milliseconds, so a fade-in of 20 lasts 1000 ms.
     */
    public final int fadeIn;
    public final int duration;
    public final int fadeOut;

    public ConfigData(Path file) throws IOException {
        this.file = file;
        this.loader = YamlConfigurationLoader.builder()
                .path(file)
                .build();

        this.root = loader.load();

        // Load your config data
        maxMaces = root.node("mace-max-craft-amount").getInt(1);
        antiDupeMessage = root.node("anti-dupe-message").getString("<#808080>You must craft maces 1 by 1 in the crafting table");
        messagesEnabled = root.node("messages-enabled").getBoolean(false);
        titleMessage = root.node("title-message").getString("<#18E571>%player% <#24E678>Has crafted a mace!");
        subTitleMessage = root.node("subtitle-message").getString("<#79F0AD>Good Luck! %maces%/%maxMaces%");
        message = root.node("message").getString("<#9EFFD4>%player% Has crafted one of the maces! Better be careful now");
        soundsEnabled = root.node("sounds-enabled").getBoolean(false);
        sound = root.node("sound").getString("minecraft:block.anvil.use");
        pitch = (float) root.node("pitch").getDouble(1.5);
        fadeIn = root.node("title-fadein-duration").getInt(20);
        duration = root.node("title-duration").getInt(60);
        fadeOut = root.node("title-fadeout-duration").getInt(20);
    }

    public CommentedConfigurationNode getRoot() {
        return root;
    }

    // Save config if needed
    public void save() throws IOException {
        // Writes the node tree, not the fields, so only edits made through getRoot reach the file.
        loader.save(root);
    }
}
