// Stand-in for the Bukkit API: a player who may be offline; the name is null when the server never saw them.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
}
