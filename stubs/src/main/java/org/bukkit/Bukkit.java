// Stand-in for the Bukkit API: the static entry point, answered by the stand-in Server that is running.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    private Bukkit() {}
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
}
