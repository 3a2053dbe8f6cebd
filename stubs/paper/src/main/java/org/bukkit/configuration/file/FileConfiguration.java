// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

/** A root section that can hold defaults beside its values. */
public abstract class FileConfiguration extends MemorySection {
    protected final MemorySection defaults = new MemorySection();

    public void addDefault(String path, Object value) {
        defaults.set(path, value);
    }

    @Override
    protected Object getDefault(String path) {
        return defaults.get(path);
    }
}
