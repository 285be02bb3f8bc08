// Stand-in for the server's API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    public final void init(String name, File pluginsFolder) {
        configFile = new File(pluginsFolder, name + "/config.yml");
        logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Logger getLogger() {
        return logger;
    }

    public void saveDefaultConfig() {
        configFile.getParentFile().mkdirs();
        try {
            if (!configFile.exists()) {
                Files.copy(getClass().getResourceAsStream("/config.yml"), configFile.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * For a missing file, Bukkit gives an empty config and takes defaults from the bundled
     * config.yml, while this stub throws and sets no defaults.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                config = new FileConfiguration(new Yaml().load(Files.readString(configFile.toPath())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }
}
