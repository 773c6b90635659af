/*
 * Turns Bukkit events into wand selection and claim protection. Interaction, break and place
 * events on a block all go through refused. It looks up the claim at the block's world and X/Z
 * through plugin.claims() and sends the refusal message itself, and a true result cancels the
 * event. Wand clicks instead store corners in plugin.claimCommand(), the same per-player state
 * that quitting clears.
 */
package com.pridetra.listener;

import com.pridetra.PrideTraPlugin;
import com.pridetra.model.Claim;
import com.pridetra.service.WandService;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Sets wand selections, protects blocks inside claims from players who are neither trusted nor
 * bypassing, and drops a player's selection and cached settings on quit.
 */
public final class ProtectionListener implements Listener {
    private final PrideTraPlugin plugin;

    public ProtectionListener(PrideTraPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Clicks on air have no block, so they neither select a corner nor get checked.
        if (block == null) return;
        // A wand click only selects, so the hoe neither breaks nor tills the block.
        if (WandService.isWand(plugin, event.getItem())) {
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                plugin.claimCommand().setFirst(event.getPlayer(), block.getLocation());
                plugin.msg(event.getPlayer(), "&aPosition 1 set to &e" + block.getX() + ", " + block.getZ() + "&a.");
            } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                plugin.claimCommand().setSecond(event.getPlayer(), block.getLocation());
                plugin.msg(event.getPlayer(), "&aPosition 2 set to &e" + block.getX() + ", " + block.getZ() + "&a.");
            }
            event.setCancelled(true);
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK && refused(event.getPlayer(), block)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (refused(event.getPlayer(), event.getBlock())) event.setCancelled(true);
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (refused(event.getPlayer(), event.getBlock())) event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Both per-player states are dropped, the wand corners and the cached settings, so a
        // player who rejoins must select both corners again.
        plugin.claimCommand().clear(event.getPlayer());
        plugin.claims().forget(event.getPlayer().getUniqueId());
    }

    /**
     * The owner counts as trusted. A refused player is told whose claim it is.
     */
    private boolean refused(Player player, Block block) {
        Claim claim = plugin.claims().at(block.getWorld().getUID(), block.getX(), block.getZ());
        // Any one of no claim, trust or bypass lets the player through. Y plays no part, so for a
        // claim 0..9 by 0..9 every height at those X and Z is guarded.
        if (claim == null || plugin.claims().isTrusted(claim, player.getUniqueId()) || plugin.claims().bypass(player)) return false;
        plugin.msg(player, "&cThis land is claimed by &e" + claim.owner() + "&c.");
        return true;
    }
}
