/*
 * Handles the /claimc administration command. onCommand first checks the sender against a
 * configured owner UUID, an owner name bound once on online-mode servers, an optional permission,
 * or the console. It then dispatches subcommands for bypass, limits and allowances, config reload,
 * version, claim info and deletion. Limit and allowance changes go through the claim service and
 * need the target online, while info and delete scan every claim. Storage errors and malformed
 * numbers are reported to the sender instead of propagating.
 */
package com.pridetra.command;

import com.pridetra.PrideTraPlugin;
import com.pridetra.model.Claim;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ClaimcCommand implements CommandExecutor, TabCompleter {
    private final PrideTraPlugin plugin;

    public ClaimcCommand(PrideTraPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!isAdmin(sender)) {
            plugin.msg(sender, "&cYou are not authorized to use PrideTra administration.");
            return true;
        }
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "bypass" -> bypass(sender, args);
                case "unlimited" -> unlimited(sender, args);
                case "grant" -> grant(sender, args);
                case "limit" -> limit(sender, args);
                case "reload" -> { plugin.reloadConfig(); plugin.msg(sender, "&aPrideTra configuration reloaded."); }
                case "version" -> plugin.msg(sender, "&6PrideTra &ev" + plugin.getDescription().getVersion() + " &7(Bukkit-compatible build)");
                case "info" -> info(sender, args);
                case "delete" -> delete(sender, args);
                default -> help(sender);
            }
        } catch (SQLException | NumberFormatException ex) {
            plugin.msg(sender, "&cThe operation could not be completed: " + ex.getMessage());
        }
        return true;
    }

    private boolean isAdmin(CommandSender sender) {
        // On an online-mode server the configured owner name is bound to its UUID the
        // first time that player runs an admin command; afterwards only the UUID is
        // checked. The permission may be enabled as an explicit fallback.
        if (plugin.getConfig().getBoolean("admin-permission-enabled", false) && sender.hasPermission("pridetra.admin")) return true;
        if (sender instanceof Player player) {
            String configured = plugin.getConfig().getString("owner-uuid", "").trim();
            // Once owner-uuid is set it alone decides for players, and owner-name is no longer
            // consulted.
            if (!configured.isBlank()) return configured.equalsIgnoreCase(player.getUniqueId().toString());
            String ownerName = plugin.getConfig().getString("owner-name", "").trim();
            // On an offline-mode server the name is never bound, so there a player gets in only
            // through owner-uuid or the permission.
            if (!ownerName.isBlank() && Bukkit.getOnlineMode() && ownerName.equals(player.getName())) {
                // Saving writes the UUID into the config file so the binding survives restarts.
                plugin.getConfig().set("owner-uuid", player.getUniqueId().toString());
                plugin.saveConfig();
                plugin.getLogger().info("Bound PrideTra owner UUID to " + player.getName() + ".");
                return true;
            }
            return false;
        }
        // Non-player senders other than the console are refused unless the permission check above
        // admitted them.
        return sender instanceof ConsoleCommandSender;
    }

    private void bypass(CommandSender sender, String[] args) throws SQLException {
        if (!(sender instanceof Player player)) { plugin.msg(sender, "&cThis subcommand requires a player."); return; }
        // With no argument, the sender's current bypass state is flipped.
        boolean enabled = args.length < 2 ? !plugin.claims().bypass(player) : parseToggle(args[1]);
        plugin.claims().setBypass(player, enabled);
        plugin.msg(player, "&aAdmin bypass: " + (enabled ? "&2ON" : "&cOFF"));
    }

    private void unlimited(CommandSender sender, String[] args) throws SQLException {
        if (args.length < 3) { plugin.msg(sender, "&cUsage: /claimc unlimited <player> <on|off>"); return; }
        Player target = online(args[1]);
        if (target == null) { plugin.msg(sender, "&cThat player must be online for this operation."); return; }
        // Any word other than on, true or yes counts as off.
        plugin.claims().setUnlimited(target, parseToggle(args[2]));
        plugin.msg(sender, "&aUnlimited claims " + (parseToggle(args[2]) ? "enabled" : "disabled") + " for &e" + target.getName() + "&a.");
    }

    private void grant(CommandSender sender, String[] args) throws SQLException {
        if (args.length < 3) { plugin.msg(sender, "&cUsage: /claimc grant <player> <amount>"); return; }
        Player target = online(args[1]);
        if (target == null) { plugin.msg(sender, "&cThat player must be online for this operation."); return; }
        // Accepts -100000 to 100000. A negative amount lowers the allowance.
        int amount = Integer.parseInt(args[2]);
        if (amount < -100000 || amount > 100000) { plugin.msg(sender, "&cAmount is outside the safe range."); return; }
        plugin.claims().grant(target, amount);
        plugin.msg(sender, "&aClaim allowance changed for &e" + target.getName() + " &aby &e" + amount + "&a.");
    }

    private void limit(CommandSender sender, String[] args) throws SQLException {
        if (args.length < 3) { plugin.msg(sender, "&cUsage: /claimc limit <player> <number|reset>"); return; }
        Player target = online(args[1]);
        if (target == null) { plugin.msg(sender, "&cThat player must be online for this operation."); return; }
        // "reset" maps to -1, and the range check then refuses every other negative value.
        int value = args[2].equalsIgnoreCase("reset") ? -1 : Integer.parseInt(args[2]);
        // Example: "reset" gives -1 and passes, "-5" is refused, 1000000 passes and 1000001 is
        // refused.
        if (value < -1 || value > 1_000_000) { plugin.msg(sender, "&cLimit is outside the safe range."); return; }
        plugin.claims().setCustomLimit(target, value);
        plugin.msg(sender, "&aCustom limit updated for &e" + target.getName() + "&a.");
    }

    private void info(CommandSender sender, String[] args) {
        Claim claim = null;
        if (args.length >= 2) {
            String id = args[1];
            // IDs are unique only per owner, so this case-insensitive match takes the first claim
            // in the service's order when several owners use the same ID.
            claim = plugin.claims().allClaims().stream().filter(c -> c.id().equalsIgnoreCase(id)).findFirst().orElse(null);
        } else if (sender instanceof Player player) claim = plugin.claims().at(player.getLocation());
        // A console sender with no ID has no location, so it always ends here.
        if (claim == null) { plugin.msg(sender, "&cClaim not found."); return; }
        plugin.msg(sender, "&6Claim &e" + claim.id() + " &6owner &e" + claim.owner() + " &7(" + claim.ownerUuid() + ")");
        plugin.msg(sender, "&7World: " + claim.worldName() + " | X " + claim.minX() + ".." + claim.maxX() + " | Z " + claim.minZ() + ".." + claim.maxZ() + " | Area " + claim.area());
    }

    private void delete(CommandSender sender, String[] args) throws SQLException {
        if (args.length < 3) { plugin.msg(sender, "&cUsage: /claimc delete <owner-name> <id>"); return; }
        // The match uses the stored owner name, not a UUID, and ignores case in both fields.
        Claim claim = plugin.claims().allClaims().stream().filter(c -> c.owner().equalsIgnoreCase(args[1]) && c.id().equalsIgnoreCase(args[2])).findFirst().orElse(null);
        if (claim == null) { plugin.msg(sender, "&cClaim not found."); return; }
        plugin.claims().delete(claim);
        plugin.msg(sender, "&aClaim deleted.");
    }

    /**
     * The name must be an online player's full name. A partial name gives null.
     */
    private Player online(String name) { return Bukkit.getPlayerExact(name); }
    private boolean parseToggle(String value) { return value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"); }
    private void help(CommandSender sender) {
        plugin.msg(sender, "&6/claimc bypass [on|off] &7| &6unlimited <player> <on|off> &7| &6grant <player> <amount>");
        plugin.msg(sender, "&6/claimc limit <player> <number|reset> &7| &6reload &7| &6version &7| &6info [id] &7| &6delete <owner> <id>");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return partial(args[0], List.of("bypass", "unlimited", "grant", "limit", "reload", "version", "info", "delete"));
        if (args.length == 2 && List.of("unlimited", "grant", "limit").contains(args[0].toLowerCase(Locale.ROOT))) {
            // Player names are offered only as the second argument of the subcommands that take a
            // player.
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        }
        return List.of();
    }
    /**
     * The input is lowercased against the all-lowercase subcommand names, so matching ignores the
     * case typed.
     */
    private List<String> partial(String input, List<String> values) { return values.stream().filter(v -> v.startsWith(input.toLowerCase(Locale.ROOT))).toList(); }
}
