// Stand-in for the Bukkit API: a key in a plug-in's namespace.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(JavaPlugin plugin, String key) {
        this(plugin.getDescription().getName().toLowerCase(Locale.ROOT), key);
    }
}
