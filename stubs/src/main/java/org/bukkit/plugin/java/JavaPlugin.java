// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in uses, written from its calls.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/** A plug-in's main class; the server creates it, hands it its data folder, then calls onEnable. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private Path dataFolder;
    private FileConfiguration config;

    public final void init(Server server, Path dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {}

    public void onDisable() {}

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        // Bukkit names the plug-in's logger after the plug-in; this one is named after the class.
        return Logger.getLogger(getClass().getName());
    }

    /** Copies config.yml out of the plug-in's jar into its data folder, unless one is there. */
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("config.yml is not in the plug-in's jar");
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads config.yml from the data folder on first use; no file gives only defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            Path file = dataFolder.resolve("config.yml");
            Map<?, ?> values = Map.of();
            if (Files.exists(file)) {
                try (Reader r = Files.newBufferedReader(file)) {
                    if (new Yaml().load(r) instanceof Map<?, ?> m) values = m;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            // Unlike Bukkit, the jar's config.yml is never set as defaults here.
            config = new FileConfiguration(values);
        }
        return config;
    }
}
