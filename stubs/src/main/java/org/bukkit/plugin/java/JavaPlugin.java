// Stand-in for the Bukkit API: the base of a plug-in's main class, set up by the stand-in Server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called once by the server before the plug-in is enabled. Log records go to the console. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        // Unlike Bukkit's plug-in logger, records carry no plug-in name prefix and their
        // parameters are not filled in; each prints as the level in brackets, then the raw
        // message.
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { server.getConsoleSender().sendMessage("[" + record.getLevel() + "] " + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    public boolean isEnabled() { return enabled; }
    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, which attaches the jar's config.yml as defaults, this only loads the file in
     * the data folder.
     */
    public void reloadConfig() {
        try { config = FileConfiguration.load(configFile()); } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    public void saveConfig() {
        try { getConfig().save(configFile()); } catch (IOException ex) { logger.severe("Could not save config.yml: " + ex.getMessage()); }
    }

    /** Copies the jar's config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, configFile().toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }
}
