/*
 * Starts the claim plugin. onEnable opens storage and builds the claim service over it, then wires
 * the /cc and /claimc handlers and the protection listener. The accessors hand these shared
 * objects to the rest of the plugin. The message helpers add the configured prefix and translate
 * '&' colour codes.
 */
package com.pridetra;

import com.pridetra.command.ClaimCommand;
import com.pridetra.command.ClaimcCommand;
import com.pridetra.listener.ProtectionListener;
import com.pridetra.service.ClaimService;
import com.pridetra.storage.StorageManager;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PrideTraPlugin extends JavaPlugin {
    private StorageManager storage;
    private ClaimService claims;
    private NamespacedKey wandKey;
    private ClaimCommand claimCommand;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        wandKey = new NamespacedKey(this, "pridetra_wand");
        // Storage and the service are built before any command or listener is registered. On
        // failure the plugin disables itself and returns, so no handler is ever attached to a
        // half-built service.
        try {
            storage = new StorageManager(this);
            storage.open();
            claims = new ClaimService(this, storage);
        } catch (Exception ex) {
            getLogger().severe("PrideTra failed to start: " + ex.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        claimCommand = new ClaimCommand(this);
        ClaimcCommand admin = new ClaimcCommand(this);
        // getCommand gives null for a name the plugin descriptor does not declare, so that binding
        // is skipped instead of failing.
        PluginCommand ccCommand = getCommand("cc");
        PluginCommand adminCommand = getCommand("claimc");
        if (ccCommand != null) {
            ccCommand.setExecutor(claimCommand);
            ccCommand.setTabCompleter(claimCommand);
        }
        if (adminCommand != null) {
            adminCommand.setExecutor(admin);
            adminCommand.setTabCompleter(admin);
        }
        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
        getLogger().info("PrideTra enabled with " + claims.allClaims().size() + " claims.");
    }

    @Override
    public void onDisable() {
        // storage stays null if its constructor threw during onEnable.
        if (storage != null) {
            storage.close();
        }
    }

    public ClaimService claims() {
        return claims;
    }

    public ClaimCommand claimCommand() {
        return claimCommand;
    }

    public StorageManager storage() {
        return storage;
    }

    public NamespacedKey wandKey() {
        return wandKey;
    }

    /**
     * The prefix is read from config on every call, so a config reload changes it without a
     * restart.
     */
    public String prefix() {
        return color(getConfig().getString("messages.prefix", "&8[&6PrideTra&8] &r"));
    }

    public void msg(CommandSender sender, String message) {
        sender.sendMessage(prefix() + color(message));
    }

    /**
     * Null becomes an empty string. A '&' followed by a colour code, as in "&aHi", becomes the
     * section-sign form the client renders.
     */
    public static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }
}
