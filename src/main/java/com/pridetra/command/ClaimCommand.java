/*
 * Handles the player-side /cc command, dispatching subcommands that give the wand, create, list
 * and delete claims, trust players and show members, all through the plugin's claim service. It
 * also keeps each player's two selected corner positions in memory, keyed by UUID. The public
 * setters record these corners and create reads them. Storage failures and rejected claims arrive
 * as exceptions that onCommand turns into chat messages, and the handler reports the command as
 * handled in every path.
 */
package com.pridetra.command;

import com.pridetra.PrideTraPlugin;
import com.pridetra.model.Claim;
import com.pridetra.service.WandService;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ClaimCommand implements CommandExecutor, TabCompleter {
    private final PrideTraPlugin plugin;
    /**
     * Per-player corner selections held only in memory. They are lost on restart and remain until
     * replaced or until clear is called.
     */
    private final Map<UUID, Selection> selections = new HashMap<>();

    public ClaimCommand(PrideTraPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are refused because every subcommand needs a player's UUID, inventory
        // or location.
        if (!(sender instanceof Player player)) {
            plugin.msg(sender, "&cOnly players can use this command.");
            return true;
        }
        // No arguments, and any unknown word, fall through to help.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "wand" -> giveWand(player);
                case "set" -> create(player, args.length >= 2 ? args[1] : null);
                case "list" -> list(player);
                case "delete" -> delete(player, args);
                case "trust" -> trust(player, args, true);
                case "untrust" -> trust(player, args, false);
                case "who" -> who(player, args);
                default -> help(player);
            }
        } catch (SQLException ex) {
            plugin.getLogger().warning("Database error: " + ex.getMessage());
            plugin.msg(player, "&cA storage error occurred. Your change was not completed.");
        } catch (IllegalArgumentException ex) {
        String reason = switch (ex.getMessage()) {
          case "area" -> "&cThe claim exceeds the 1,000,000 block limit."; 
          case "overlap" -> "&cThe claim overlaps an existing protected claim.";
          case "duplicate" -> "&cYou already have a claim with that ID.";
          default -> "&cInvalid input.";
        };
        plugin.msg(player, reason);
        }
        // Returning true stops Bukkit from printing the command's usage line.
        return true;
    }

    private void giveWand(Player player) {
        ItemStack wand = WandService.create(plugin);
        // addItem returns the stacks that did not fit. Dropping them at the player's feet means a
        // full inventory does not lose the wand.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(wand);
        if (!leftovers.isEmpty()) {
            for (ItemStack item : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }
        plugin.msg(player, "&aPrideTra Wand given. Left-click for &epos1&a and right-click for &epos2&a.");
    }

    private void create(Player player, String requestedId) throws SQLException {
        Selection selection = selections.get(player.getUniqueId());
        if (selection == null || selection.first == null || selection.second == null) {
            plugin.msg(player, "&cSet both positions first with /cc wand.");
            return;
        }
        // Corners are compared by world UUID, so two worlds with the same name still count as
        // different.
        if (!selection.first.getWorld().getUID().equals(selection.second.getWorld().getUID())) {
            plugin.msg(player, "&cBoth positions must be in the same world.");
            return;
        }
        // This is checked before any ID is chosen or validated, so a player at the limit gets this
        // message even when the ID is malformed.
        if (plugin.claims().ownerCount(player.getUniqueId()) >= plugin.claims().limit(player)) {
            plugin.msg(player, "&cYou reached your claim limit (&e" + plugin.claims().limit(player) + "&c).");
            return;
        }
        // Without an ID, the default is the first "claim-N" the player does not have yet, counting
        // up from the current count plus one.
        String id = requestedId;
        // Example: a player owning claim-2 and claim-3 has a count of 2, so the loop tries
        // claim-3, which is taken, then claim-4, which becomes the ID. A non-blank requested ID
        // skips the loop.
        for (int n = plugin.claims().ownerCount(player.getUniqueId()) + 1; id == null || id.isBlank(); n++) {
            if (plugin.claims().byKey(player.getUniqueId() + ":claim-" + n) == null) id = "claim-" + n;
        }
        // The pattern applies to requested and generated IDs alike. A generated "claim-N" has at
        // most 16 characters and always passes.
        if (!id.matches("[A-Za-z0-9_-]{1,32}")) {
            plugin.msg(player, "&cID must be 1-32 characters: letters, numbers, _ or -.");
            return;
        }
        // Only the X and Z block coordinates are passed, in selection order (first X, second X,
        // first Z, second Z), not sorted.
        Claim candidate = new Claim(player.getName(), player.getUniqueId(), id, selection.first.getWorld().getUID(), selection.first.getWorld().getName(),
                selection.first.getBlockX(), selection.second.getBlockX(), selection.first.getBlockZ(), selection.second.getBlockZ());
        // The service may reject the claim with an IllegalArgumentException, which is handled in
        // onCommand. The success message is sent only if create returns normally.
        plugin.claims().create(candidate);
        plugin.msg(player, "&aClaim &e" + id + " &acreated. Area: &e" + candidate.area() + " &ablocks.");
    }

    private void list(Player player) {
        // The list is built from all claims filtered by owner UUID, then sorted by ID in String
        // order, so uppercase IDs come before lowercase ones.
        List<Claim> mine = plugin.claims().allClaims().stream()
                .filter(c -> c.ownerUuid().equals(player.getUniqueId()))
                .sorted(Comparator.comparing(Claim::id)).toList();
        if (mine.isEmpty()) {
            plugin.msg(player, "&7You have no claims.");
            return;
        }
        // A limit of Long.MAX_VALUE is shown as ∞, for example "3/∞".
        plugin.msg(player, "&6Your Claims (&e" + mine.size() + "&6/&e" + (plugin.claims().limit(player) == Long.MAX_VALUE ? "∞" : plugin.claims().limit(player)) + "&6):");
        for (Claim c : mine) {
            player.sendMessage(ChatColor.GRAY + "- " + ChatColor.YELLOW + c.id() + ChatColor.GRAY + " | " + c.worldName()
                    + " | [" + c.minX() + ", " + c.minZ() + "] -> [" + c.maxX() + ", " + c.maxZ() + "] | " + c.area() + " blocks");
        }
    }

    private void delete(Player player, String[] args) throws SQLException {
        if (args.length < 2) {
            plugin.msg(player, "&cUsage: /cc delete <id>");
            return;
        }
        Claim claim = owned(player, args[1]);
        if (claim == null) { plugin.msg(player, "&cYou do not own a claim with that ID."); return; }
        plugin.claims().delete(claim);
        plugin.msg(player, "&aClaim &e" + claim.id() + " &adeleted.");
    }

    private void trust(Player player, String[] args, boolean value) throws SQLException {
        // When only a player name is given, the claim is the one the sender is standing in. If
        // there is none, the usage text is shown.
        if (args.length < 2 || (args.length < 3 && plugin.claims().at(player.getLocation()) == null)) {
            plugin.msg(player, "&cUsage: /cc " + (value ? "trust" : "untrust") + " <player> [claim-id]");
            return;
        }
        Claim claim;
        String name;
        if (args.length >= 3) { claim = owned(player, args[2]); name = args[1]; }
        else { claim = plugin.claims().at(player.getLocation()); name = args[1]; if (claim == null || !claim.ownerUuid().equals(player.getUniqueId())) claim = null; }
        if (claim == null) { plugin.msg(player, "&cThat claim was not found or is not yours."); return; }
        // Looking up an offline player by name yields an object even for names the server has
        // never seen. The stored name falls back to the typed one when the server knows no name.
        OfflinePlayer target = Bukkit.getOfflinePlayer(name);
        if (target.getUniqueId().equals(player.getUniqueId())) { plugin.msg(player, "&cYou are already the owner."); return; }
        plugin.claims().setTrusted(claim, target.getUniqueId(), target.getName() == null ? name : target.getName(), value);
        plugin.msg(player, value ? "&aPlayer trusted in &e" + claim.id() + "&a." : "&aPlayer untrusted from &e" + claim.id() + "&a.");
    }

    private void who(Player player, String[] args) {
        // With an ID, only the sender's own claims are searched. Without one, the claim at the
        // sender's location is shown, whoever owns it.
        Claim claim = args.length >= 2 ? owned(player, args[1]) : plugin.claims().at(player.getLocation());
        if (claim == null) { plugin.msg(player, "&cNo claim found here (or it is not yours)."); return; }
        plugin.msg(player, "&6Claim &e" + claim.id() + " &6owner: &e" + claim.owner());
        Set<Map.Entry<UUID, String>> members = plugin.claims().trusted(claim);
        if (members.isEmpty()) player.sendMessage(ChatColor.GRAY + "Trusted: none");
        else for (var entry : members) player.sendMessage(ChatColor.GRAY + "Trusted: " + ChatColor.YELLOW + entry.getValue());
    }

    /**
     * Claims are keyed as "<owner UUID>:<id>", so the lookup only reaches the sender's own
     * namespace, and ownership is checked again on the result.
     */
    private Claim owned(Player player, String id) {
        Claim claim = plugin.claims().byKey(player.getUniqueId() + ":" + id);
        return claim != null && claim.ownerUuid().equals(player.getUniqueId()) ? claim : null;
    }

    private void help(Player player) {
        plugin.msg(player, "&6/cc wand &7| &6/cc set [id] &7| &6/cc list &7| &6/cc delete <id>");
        plugin.msg(player, "&6/cc trust <player> [id] &7| &6/cc untrust <player> [id] &7| &6/cc who [id]");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return partial(args[0], List.of("wand", "set", "list", "delete", "trust", "untrust", "who"));
        return List.of();
    }

    /**
     * The input is lowercased and the fixed values are all lowercase, so matching ignores the case
     * the player typed.
     */
    private List<String> partial(String input, List<String> values) {
        return values.stream().filter(v -> v.startsWith(input.toLowerCase(Locale.ROOT))).toList();
    }

    /**
     * Either corner may be null until both wand clicks have happened.
     */
    public record Selection(Location first, Location second) {}
    /**
     * Replaces the whole record, carrying over the second corner from any earlier selection.
     */
    public void setFirst(Player player, Location location) { selections.put(player.getUniqueId(), new Selection(location, selections.getOrDefault(player.getUniqueId(), new Selection(null, null)).second())); }
    /**
     * Mirrors setFirst, keeping any earlier first corner.
     */
    public void setSecond(Player player, Location location) { selections.put(player.getUniqueId(), new Selection(selections.getOrDefault(player.getUniqueId(), new Selection(null, null)).first(), location)); }
    public void clear(Player player) { selections.remove(player.getUniqueId()); }
}
