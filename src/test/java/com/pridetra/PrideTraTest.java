/*
 * Drives the whole plug-in from a Server rooted in a JUnit temporary folder: each test gets a
 * freshly loaded plug-in, joins players, fires wand clicks and block events, and runs command
 * lines as a player or the console. The helpers build on one another. run returns only the
 * messages a command added, player adds the wand, click and claim pick corners through interaction
 * events before /cc set, and breakCancelled checks protection. restart stops and reloads against
 * the same folder, which is how persistence is tested.
 */
package com.pridetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridetra.service.WandService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every job of the plug-in, run through the stand-in server as its console runs them.
 */
class PrideTraTest {
    /**
     * A fresh folder per test, so config.yml and claims.dat start absent unless a test writes
     * them; restart keeps the same folder.
     */
    @TempDir Path dir;
    Server server;
    PrideTraPlugin plugin;
    ConsoleCommandSender console;

    @BeforeEach
    void start() throws Exception {
        // Each start builds a new Server, which replaces the one that Bukkit's static calls
        // answer, so after a restart players must join again.
        server = new Server(dir);
        // load returns the plug-in even when its enable fails, as the unreadable-file test shows
        // through isEnabled.
        plugin = (PrideTraPlugin) server.load();
        console = server.getConsoleSender();
    }

    @AfterEach
    void stop() { server.stop(); }

    /**
     * stop disables the plug-in before start builds a new server on the same folder, so enable
     * reads back whatever was saved.
     */
    void restart() throws Exception { stop(); start(); }

    /** What the sender is told while the command line runs. */
    String run(CommandSender sender, String line) {
        // Messages are counted before dispatch so the result holds only this command's replies,
        // joined by newlines, as in the two-line info reply.
        int before = sender.messages.size();
        server.dispatch(sender, line);
        return String.join("\n", sender.messages.subList(before, sender.messages.size()));
    }

    /** A joined player holding the wand from /cc wand. */
    Player player(String name) {
        Player player = server.join(name);
        // The wand lands in the main hand, as the wand test checks, so later clicks with it select
        // corners.
        run(player, "/cc wand");
        return player;
    }

    /** A joined player who becomes the owner through owner-name at the first /claimc. */
    Player admin(String name) {
        // owner-name must be set before the first /claimc, which binds that player as owner; the
        // admin test shows that a later change to owner-name does not move the binding.
        plugin.getConfig().set("owner-name", name);
        Player player = player(name);
        run(player, "/claimc version");
        return player;
    }

    boolean click(Player player, Action action, int x, int z) {
        // The block is built at y 64 from the given X and Z and clicked with the main-hand item;
        // the return is whether a listener cancelled the event.
        return server.call(new PlayerInteractEvent(player, action, player.getInventory().getItemInMainHand(), new Block(player.getWorld(), x, 64, z))).isCancelled();
    }

    String claim(Player player, String id, int x1, int z1, int x2, int z2) {
        click(player, Action.LEFT_CLICK_BLOCK, x1, z1);
        click(player, Action.RIGHT_CLICK_BLOCK, x2, z2);
        // A null id runs plain /cc set, which picks a default id such as claim-1.
        return run(player, id == null ? "/cc set" : "/cc set " + id);
    }

    boolean breakCancelled(Player player, int x, int z) {
        return server.call(new BlockBreakEvent(new Block(player.getWorld(), x, 64, z), player)).isCancelled();
    }

    @Test
    void enableWritesConfigAndDataFileAndRegistersCommands() {
        // Enabling with no files writes both, and the INFO line reports 0 claims.
        assertTrue(Files.exists(dir.resolve("plugins/PrideTra/config.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/PrideTra/claims.dat")));
        assertTrue(console.messages.contains("[INFO] PrideTra enabled with 0 claims."));
        assertTrue(run(console, "/claimc version").contains("PrideTra v1.0.0"));
    }

    @Test
    void claimsTrustAndPlayerSettingsSurviveARestart() throws Exception {
        Player alice = admin("alice");
        claim(alice, "home", 0, 0, 9, 9);
        run(alice, "/cc trust bob home");
        run(alice, "/claimc bypass on");
        run(console, "/claimc grant alice 3");
        run(console, "/claimc limit alice 5");
        run(console, "/claimc unlimited alice on");
        // After the restart, the claim, bob's trust, alice's bypass, the grant and the custom
        // limit are all read back from the same folder.
        restart();
        assertTrue(console.messages.contains("[INFO] PrideTra enabled with 1 claims."));
        alice = server.join("alice");
        assertTrue(run(alice, "/cc who home").contains("Trusted: bob"));
        // Unlimited shows ∞; turning it off falls back to the custom limit 5, and reset drops that
        // to the default 10 plus the grant of 3, giving 13.
        assertTrue(run(alice, "/cc list").contains("(1/∞)"));
        run(console, "/claimc unlimited alice off");
        assertTrue(run(alice, "/cc list").contains("(1/5)"));
        run(console, "/claimc limit alice reset");
        assertTrue(run(alice, "/cc list").contains("(1/13)"));
        Player carol = player("carol");
        claim(carol, "farm", 50, 50, 60, 60);
        // Alice can break inside carol's 50..60 claim only because her saved bypass came back on
        // after the restart.
        assertFalse(breakCancelled(alice, 55, 55));
    }

    @Test
    void unreadableDataFileDisablesThePluginWithNoCommand() throws Exception {
        stop();
        // The server is stopped before the file is replaced and then started so that enable reads
        // the bad file; the plug-in stays disabled and its commands answer as unknown.
        Files.writeString(dir.resolve("plugins/PrideTra/claims.dat"), "not a data file");
        start();
        assertTrue(console.messages.stream().anyMatch(line -> line.startsWith("[SEVERE] PrideTra failed to start: ")));
        assertFalse(plugin.isEnabled());
        assertEquals("Unknown command. Type \"/help\" for help.", run(console, "/claimc version"));
    }

    @Test
    void wandIsGivenAndDroppedWhenTheInventoryIsFull() {
        Player alice = server.join("alice");
        assertTrue(run(alice, "/cc wand").contains("PrideTra Wand given."));
        assertTrue(WandService.isWand(plugin, alice.getInventory().getItemInMainHand()));
        // With the first wand already held, 35 more hoes leave no room, so the second wand is the
        // first item in the world's dropped list.
        for (int i = 0; i < 35; i++) alice.getInventory().addItem(new ItemStack(Material.GOLDEN_HOE));
        run(alice, "/cc wand");
        assertTrue(WandService.isWand(plugin, alice.getWorld().dropped().get(0)));
    }

    @Test
    void wandClicksSelectAndAPlainHoeDoesNot() {
        Player bob = server.join("bob");
        bob.getInventory().addItem(new ItemStack(Material.GOLDEN_HOE));
        // Bob's plain golden hoe selects nothing, so set fails, while alice's wand clicks are
        // cancelled and give a 6 × 6 = 36 block claim.
        assertEquals("[PrideTra] Set both positions first with /cc wand.", claim(bob, null, 0, 0, 5, 5));
        Player alice = player("alice");
        assertTrue(click(alice, Action.LEFT_CLICK_BLOCK, 0, 0));
        assertTrue(click(alice, Action.RIGHT_CLICK_BLOCK, 5, 5));
        assertEquals("[PrideTra] Claim claim-1 created. Area: 36 blocks.", run(alice, "/cc set"));
    }

    @Test
    void setRefusesCornersInTwoWorldsABadIdAndTooLargeAnArea() {
        Player alice = player("alice");
        click(alice, Action.LEFT_CLICK_BLOCK, 0, 0);
        // The teleport between the clicks puts corner 1 in world and corner 2 in nether.
        alice.teleport(new Location(server.getWorld("nether"), 0, 64, 0));
        click(alice, Action.RIGHT_CLICK_BLOCK, 5, 5);
        assertTrue(run(alice, "/cc set").contains("Both positions must be in the same world."));
        assertTrue(claim(alice, "bad:id", 0, 0, 5, 5).contains("ID must be 1-32 characters"));
        // Corners 0..1000 by 0..999 make 1001 × 1000 = 1,001,000 blocks and are refused; 0..999 on
        // both axes is exactly 1,000,000 and accepted, so the limit is inclusive.
        assertTrue(claim(alice, null, 0, 0, 1000, 999).contains("exceeds the 1,000,000 block limit"));
        assertTrue(claim(alice, null, 0, 0, 999, 999).contains("Area: 1000000 blocks."));
    }

    @Test
    void overlapIsOneSharedBlockInTheSameWorld() {
        Player alice = player("alice");
        claim(alice, "a", 0, 0, 9, 9);
        // Claim a covers 0..9. A b reaching 9,9 or starting from 0,0 shares one block and is
        // refused, while 10..20 starts just past a's edge and is accepted; the same corners in
        // nether do not clash.
        assertTrue(claim(alice, "b", 9, 9, 20, 20).contains("overlaps an existing protected claim"));
        assertTrue(claim(alice, "b", -5, -5, 0, 0).contains("overlaps an existing protected claim"));
        assertTrue(claim(alice, "b", 10, 0, 20, 9).contains("Claim b created."));
        alice.teleport(new Location(server.getWorld("nether"), 0, 64, 0));
        assertTrue(claim(alice, "c", 0, 0, 9, 9).contains("Claim c created."));
    }

    @Test
    void defaultIdSkipsTakenIdsAndATypedDuplicateIsRefused() {
        Player alice = player("alice");
        claim(alice, null, 0, 0, 1, 1);
        claim(alice, null, 10, 0, 11, 1);
        assertEquals("[PrideTra] Claim claim-1 deleted.", run(alice, "/cc delete claim-1"));
        // After claim-1 is deleted the next default id is claim-3, not the freed claim-1, and
        // typing claim-2 by hand is a duplicate.
        assertTrue(claim(alice, null, 20, 0, 21, 1).contains("Claim claim-3 created."));
        assertTrue(claim(alice, "claim-2", 30, 0, 31, 1).contains("You already have a claim with that ID."));
        assertTrue(run(alice, "/cc delete claim-1").contains("You do not own a claim with that ID."));
    }

    @Test
    void claimLimitComesFromDefaultTierGrantCustomLimitAndUnlimited() {
        Player alice = player("alice");
        // Ten 2 × 2 claims placed 10 blocks apart fill the default limit of 10.
        for (int i = 0; i < 10; i++) claim(alice, null, i * 10, 0, i * 10 + 1, 1);
        assertTrue(claim(alice, null, 200, 0, 201, 1).contains("You reached your claim limit (10)."));
        // The pridetra.limit.15 permission raises the base to 15, the grant adds 2 for 17, a
        // custom limit of 10 replaces both, and unlimited lifts the cap.
        alice.permissions.add("pridetra.limit.15");
        assertTrue(run(alice, "/cc list").contains("(10/15)"));
        assertTrue(run(console, "/claimc grant alice 2").contains("changed for alice by 2."));
        assertTrue(run(alice, "/cc list").contains("(10/17)"));
        assertTrue(run(console, "/claimc limit alice 10").contains("Custom limit updated for alice."));
        assertTrue(run(alice, "/cc set").contains("You reached your claim limit (10)."));
        assertTrue(run(console, "/claimc unlimited alice on").contains("Unlimited claims enabled for alice."));
        assertTrue(run(alice, "/cc set").contains("Claim claim-11 created."));
    }

    @Test
    void listShowsOwnClaimsSortedWithSortedBounds() {
        Player alice = player("alice");
        // Corners 5,-3 and -4,7 are sorted to [-4,-3] -> [5,7], which is 10 × 11 = 110 blocks; the
        // list is ordered by id and leaves out bob's claim.
        claim(alice, "b", 5, -3, -4, 7);
        claim(alice, "a", 20, 20, 21, 21);
        claim(player("bob"), "c", 40, 40, 41, 41);
        assertEquals("[PrideTra] Your Claims (2/10):\n- a | world | [20, 20] -> [21, 21] | 4 blocks\n- b | world | [-4, -3] -> [5, 7] | 110 blocks",
                run(alice, "/cc list"));
    }

    @Test
    void trustByIdOrWhereTheOwnerStandsWorksForPlayersNeverSeen() {
        Player alice = player("alice");
        claim(alice, "home", 0, 0, 9, 9);
        // A name never seen is accepted, and the later join as carol matches it, so her break at
        // 5,5 passes until untrust carol.
        assertEquals("[PrideTra] Player trusted in home.", run(alice, "/cc trust Carol home"));
        alice.teleport(new Location(alice.getWorld(), 50, 64, 50));
        // Without an id the claim comes from where alice stands: at 50,50 there is none, so the
        // usage is shown, and at 5,5 it is home.
        assertTrue(run(alice, "/cc trust bob").contains("Usage: /cc trust <player> [claim-id]"));
        alice.teleport(new Location(alice.getWorld(), 5, 64, 5));
        assertTrue(run(alice, "/cc trust bob").contains("Player trusted in home."));
        assertTrue(run(alice, "/cc trust alice").contains("You are already the owner."));
        assertTrue(run(alice, "/cc who").contains("Trusted: Carol"));
        // Carol joins at 0,0, which is inside home but not her claim, so her trust command is
        // refused.
        Player carol = server.join("carol");
        assertFalse(breakCancelled(carol, 5, 5));
        assertTrue(run(carol, "/cc trust bob").contains("That claim was not found or is not yours."));
        run(alice, "/cc untrust carol home");
        assertTrue(breakCancelled(carol, 5, 5));
    }

    @Test
    void whoShowsTheClaimHereOrTheOwnClaimById() {
        Player alice = player("alice");
        claim(alice, "home", 0, 0, 9, 9);
        Player bob = server.join("bob");
        bob.teleport(new Location(bob.getWorld(), 3, 64, 3));
        // Bob at 3,3 sees the claim he stands in, but who with an id searches only among his own
        // claims.
        assertEquals("[PrideTra] Claim home owner: alice\nTrusted: none", run(bob, "/cc who"));
        assertTrue(run(bob, "/cc who home").contains("No claim found here"));
    }

    @Test
    void helpTabCompletionAndConsoleRefusal() {
        Player alice = server.join("alice");
        assertTrue(run(alice, "/cc").contains("/cc wand | /cc set [id]"));
        assertEquals(List.of("trust"), server.tabComplete(alice, "/cc t"));
        // After /cc trust the player-name argument gets no completions, unlike /claimc grant.
        assertEquals(List.of(), server.tabComplete(alice, "/cc trust "));
        assertEquals("[PrideTra] Only players can use this command.", run(console, "/cc list"));
    }

    @Test
    void strangersAreStoppedInsideClaimsOnly() {
        Player alice = player("alice");
        claim(alice, "home", 0, 0, 9, 9);
        Player bob = server.join("bob");
        Block inside = new Block(bob.getWorld(), 5, 64, 5);
        assertTrue(breakCancelled(bob, 5, 5));
        assertTrue(bob.messages.contains("[PrideTra] This land is claimed by alice."));
        assertTrue(server.call(new BlockPlaceEvent(inside, bob)).isCancelled());
        assertTrue(click(bob, Action.RIGHT_CLICK_BLOCK, 5, 5));
        // Bob's left click inside is not cancelled, since interaction only checks right clicks,
        // and 10,5 lies just outside 0..9.
        assertFalse(click(bob, Action.LEFT_CLICK_BLOCK, 5, 5));
        assertFalse(breakCancelled(bob, 10, 5));
        assertFalse(breakCancelled(alice, 5, 5));
        run(alice, "/cc trust bob home");
        assertFalse(breakCancelled(bob, 5, 5));
        run(alice, "/cc untrust bob home");
        assertTrue(breakCancelled(bob, 5, 5));
        bob.permissions.add("pridetra.bypass");
        assertFalse(breakCancelled(bob, 5, 5));
    }

    @Test
    void quitDropsTheSelection() {
        Player alice = player("alice");
        // Quitting clears both corners, so after rejoining set asks for them again.
        click(alice, Action.LEFT_CLICK_BLOCK, 0, 0);
        click(alice, Action.RIGHT_CLICK_BLOCK, 5, 5);
        server.quit(alice);
        alice = server.join("alice");
        assertTrue(run(alice, "/cc set").contains("Set both positions first"));
    }

    @Test
    void adminIsTheConsoleTheBoundOwnerOrAPermittedPlayer() throws Exception {
        Player bob = server.join("bob");
        // Bob is refused while no owner-name is set. Alice is bound only while online mode is on,
        // and the binding writes her UUID into config.yml. Renaming owner-name to bob later leaves
        // alice bound, and pridetra.admin counts only once admin-permission-enabled is true.
        assertTrue(run(bob, "/claimc").contains("You are not authorized"));
        plugin.getConfig().set("owner-name", "alice");
        Player alice = server.join("alice");
        server.onlineMode = false;
        assertTrue(run(alice, "/claimc").contains("You are not authorized"));
        server.onlineMode = true;
        assertTrue(run(alice, "/claimc").contains("/claimc bypass [on|off]"));
        assertTrue(Files.readString(dir.resolve("plugins/PrideTra/config.yml")).contains(alice.getUniqueId().toString()));
        plugin.getConfig().set("owner-name", "bob");
        assertTrue(run(bob, "/claimc").contains("You are not authorized"));
        bob.permissions.add("pridetra.admin");
        assertTrue(run(bob, "/claimc").contains("You are not authorized"));
        plugin.getConfig().set("admin-permission-enabled", true);
        assertTrue(run(bob, "/claimc").contains("/claimc bypass [on|off]"));
    }

    @Test
    void bypassFlipsWithoutAnArgumentAndLetsTheAdminThrough() {
        Player alice = admin("alice");
        claim(player("bob"), "farm", 0, 0, 9, 9);
        // With no argument bypass flips; off stays off when it is already off, and the console has
        // no player to flip it for.
        assertEquals("[PrideTra] Admin bypass: ON", run(alice, "/claimc bypass"));
        assertFalse(breakCancelled(alice, 5, 5));
        assertEquals("[PrideTra] Admin bypass: OFF", run(alice, "/claimc bypass"));
        assertEquals("[PrideTra] Admin bypass: OFF", run(alice, "/claimc bypass off"));
        assertTrue(breakCancelled(alice, 5, 5));
        assertTrue(run(console, "/claimc bypass").contains("This subcommand requires a player."));
    }

    @Test
    void badNumbersOfflineTargetsAndRangesAreReported() {
        server.join("alice");
        // A non-number reaches the reply as the parser's message; 100001 and -2 fall outside the
        // accepted ranges, and unlimited needs an online target.
        assertEquals("[PrideTra] The operation could not be completed: For input string: \"x\"", run(console, "/claimc grant alice x"));
        assertTrue(run(console, "/claimc grant alice 100001").contains("Amount is outside the safe range."));
        assertTrue(run(console, "/claimc limit alice -2").contains("Limit is outside the safe range."));
        assertTrue(run(console, "/claimc unlimited zed on").contains("That player must be online"));
        assertTrue(run(console, "/claimc grant alice").contains("Usage: /claimc grant <player> <amount>"));
    }

    @Test
    void reloadReadsANewPrefix() throws Exception {
        Path config = dir.resolve("plugins/PrideTra/config.yml");
        // Only the prefix text in config.yml changes, and the reply already uses the reloaded
        // prefix.
        Files.writeString(config, Files.readString(config).replace("&6PrideTra", "&6Land"));
        assertEquals("[Land] PrideTra configuration reloaded.", run(console, "/claimc reload"));
    }

    @Test
    void infoAndDeleteFindAnyOwnersClaim() {
        Player alice = admin("alice");
        // Corners 9,9 to 0,0 are stored sorted as 0..9 with area 100. The id FARM and owner Bob
        // match regardless of case, and info with no id uses the claim where alice stands.
        claim(player("bob"), "farm", 9, 9, 0, 0);
        String info = "[PrideTra] Claim farm owner bob (" + server.getPlayerExact("bob").getUniqueId() + ")\n[PrideTra] World: world | X 0..9 | Z 0..9 | Area 100";
        assertEquals(info, run(console, "/claimc info FARM"));
        alice.teleport(new Location(alice.getWorld(), 5, 64, 5));
        assertEquals(info, run(alice, "/claimc info"));
        assertEquals("[PrideTra] Claim deleted.", run(console, "/claimc delete Bob farm"));
        assertEquals("[PrideTra] Claim not found.", run(console, "/claimc info farm"));
    }

    @Test
    void adminHelpAndTabCompletion() {
        server.join("alice");
        server.join("albert");
        assertTrue(run(console, "/claimc").contains("/claimc limit <player> <number|reset>"));
        // Online names starting with al are offered after grant in join order, but info's argument
        // gets none.
        assertEquals(List.of("unlimited"), server.tabComplete(console, "/claimc u"));
        assertEquals(List.of("alice", "albert"), server.tabComplete(console, "/claimc grant al"));
        assertEquals(List.of(), server.tabComplete(console, "/claimc info al"));
    }
}
