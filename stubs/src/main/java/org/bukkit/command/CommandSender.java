// Stand-in for the Bukkit API: whoever runs a command. Messages are printed with the colour codes
// stripped, and kept so that tests can read them.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;

public abstract class CommandSender {
    public final List<String> messages = new ArrayList<>();
    public final Set<String> permissions = new HashSet<>();
    private final String name;

    protected CommandSender(String name) { this.name = name; }

    public String getName() { return name; }
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public void sendMessage(String message) {
        String text = ChatColor.stripColor(message);
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }
}
