/*
 * Keeps the running count of crafted maces in memory and in a YAML file under one key, starting at
 * 0 when the key is absent. Every change updates the field, copies it into the node tree and saves
 * at once, so the file tracks each craft and reset.
 */
package me.norlelio.foxstudios.foxOneMace.Config;

import java.io.IOException;
import java.nio.file.Path;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

public final class DataManager {
    private final YamlConfigurationLoader loader;
    private final Path file;
    private final CommentedConfigurationNode root;
    private int craftedMaces;

    public DataManager(Path file) throws IOException {
        this.file = file;
        this.loader = YamlConfigurationLoader.builder()
                .path(file)
                .build();

        this.root = loader.load();

        this.craftedMaces = root.node("mace-was-crafted").getInt(0);
    }

    public int getCraftedMaces() {
        return craftedMaces;
    }

    /**
     * The field is raised before saving, so if the save throws, the in-memory count still includes
     * the craft.
     */
    public void addCraftedMaces(int amount) throws IOException {
        craftedMaces += amount;
        root.node("mace-was-crafted").set(craftedMaces);
        save();
    }

    public void resetCraftedMaces() throws IOException {
        craftedMaces = 0;
        root.node("mace-was-crafted").set(0);
        save();
    }

    private void save() throws IOException {
        loader.save(root);
    }
}
