// Stand-in for the Bukkit API and for the game server that loads a plug-in: it reads plugin.yml from the
// classpath, creates the main class with its data folder plugins/<name>/, registers the declared commands,
// enables it, and lets players join, run commands and cause events. Players and worlds get UUIDs derived
// from their names, so data written by one run is found by the next.
package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    /** On, as on a default server. */
    public boolean onlineMode = true;
    private final Path folder;
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, Player> seen = new HashMap<>();
    private JavaPlugin plugin;

    /** A server whose working directory is folder. */
    public Server(Path folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public JavaPlugin load() throws IOException, ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { description = new PluginDescriptionFile(in); }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, folder.resolve("plugins").resolve(description.getName()).toFile());
        for (String name : description.getCommands().keySet()) commands.put(name, new PluginCommand());
        plugin.setEnabled(true);
        return plugin;
    }

    public void stop() { pluginManager.disablePlugin(plugin); }

    /** Runs a command line such as "/cc set home" for the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = command(sender, words[0]);
        if (command != null) command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions of the last word of a typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = command(sender, words[0]);
        return command == null ? List.of() : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(CommandSender sender, String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command != null && plugin.isEnabled()) return command;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return null;
    }

    /** The player joins at 0 64 0 in the world "world". */
    public Player join(String name) {
        Player player = new Player(name, uuid("OfflinePlayer:", name), new Location(getWorld("world"), 0, 64, 0));
        online.put(name.toLowerCase(Locale.ROOT), player);
        seen.put(name.toLowerCase(Locale.ROOT), player);
        System.out.println(name + " joined the game.");
        return player;
    }

    public void quit(Player player) {
        call(new PlayerQuitEvent(player));
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        System.out.println(player.getName() + " left the game.");
    }

    /** Hands the event to the plug-in's listeners and returns it. */
    public <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /** The world of that name, made on first use. */
    public World getWorld(String name) { return worlds.computeIfAbsent(name, key -> new World(key, uuid("World:", key), new ArrayList<>())); }

    public PluginManager getPluginManager() { return pluginManager; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public boolean getOnlineMode() { return onlineMode; }
    public Player getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    /** A player seen since the start, or one with the derived UUID and no name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = seen.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new Unknown(uuid("OfflinePlayer:", name));
    }

    private record Unknown(UUID getUniqueId) implements OfflinePlayer {
        @Override public String getName() { return null; }
    }

    private static UUID uuid(String kind, String name) {
        return UUID.nameUUIDFromBytes((kind + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }
}
