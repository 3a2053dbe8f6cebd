// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A section kept in memory; nested maps become sections, keys keep their order. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** The value set at the path, or null; defaults are not consulted. */
    public Object get(String path) {
        MemorySection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return null;
            section = next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            // Bukkit removes the key when the value is null; this stub stores the null, so getKeys
            // still lists that key.
            map.put(path, value);
            return;
        }
        if (!(map.get(path.substring(0, dot)) instanceof MemorySection)) map.put(path.substring(0, dot), new MemorySection());
        ((MemorySection) map.get(path.substring(0, dot))).set(path.substring(dot + 1), value);
    }

    /** The default for the path where the root configuration holds defaults. */
    protected Object getDefault(String path) {
        // Nested sections keep this null, so only the root sees defaults; in Bukkit a child
        // section looks up the root's defaults under its full path.
        return null;
    }

    private Object getOrDefault(String path) {
        Object value = get(path);
        return value != null ? value : getDefault(path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Unlike Bukkit, defaults are never added here, even when the root has copyDefaults set.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection section) {
                for (String key : section.getKeys(true)) keys.add(entry.getKey() + "." + key);
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return getOrDefault(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public String getString(String path) {
        Object value = getOrDefault(path);
        return value != null ? value.toString() : null;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getOrDefault(path) instanceof Number number ? number.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** Takes the values of a loaded YAML mapping. */
    protected void load(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                MemorySection section = new MemorySection();
                section.load(nested);
                value = section;
            }
            map.put(String.valueOf(entry.getKey()), value);
        }
    }

    /** The values as plain maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return out;
    }
}
