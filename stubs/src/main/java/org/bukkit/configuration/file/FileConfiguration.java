// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in uses, written from its calls.
package org.bukkit.configuration.file;

import java.util.Map;

/** The top-level keys of a YAML file; a missing key or a value of another type gives the default. */
public class FileConfiguration {
    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) {
        this.values = values;
    }

    public String getString(String path, String def) {
        // A dotted path is one key here; Bukkit follows nested sections.
        Object v = values.get(path);
        return v == null ? def : String.valueOf(v);
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }
}
